/*
 * Stand-in for com.sun.servicetag.UnauthorizedAccessException, an internal class of JDK 6 to 8
 * that current JDKs no longer ship. DavResource.unlock throws it when the lock token is wrong.
 */
package com.sun.servicetag;

public class UnauthorizedAccessException extends RuntimeException {

    public UnauthorizedAccessException(String message) {
        super(message);
    }
}
