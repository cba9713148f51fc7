/*
 * Checks the URL and markup builders against one fixed context URL: the resource paths, the applet
 * jar and page URLs, the JavaScript that calls openDavUrl, the applet tag, and the rules that
 * build a context URL from a request or a given URL and change its port.
 */
package it.wego.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class DavUtilsTest {

    /**
     * Every expected path below is this string with the unique id and the file name appended, so
     * its trailing slash is what separates the context from the id.
     */
    private static final String CONTEXT = "http://host:8080/app/Milton/";
    /**
     * An empty byte array named page.doc; its unique id becomes the folder segment, as in
     * resourceUrl below.
     */
    private final DavResource resource = new VolatileDavResource(new byte[0], "page.doc");
    private final String resourceUrl = CONTEXT + resource.getUniqueId() + "/page.doc";

    @Test
    public void pageHelpersBuildCallsAndMarkupFromTheContext() {
        DavResourceContext context = DavResourceContext.getResourceContext(CONTEXT);
        assertEquals(resourceUrl, context.createPath(resource));
        assertEquals(CONTEXT + "key/name.doc", context.createPath("key", "name.doc"));
        assertTrue(context.getAppletJarPath().startsWith(CONTEXT) && context.getAppletJarPath().endsWith("/SaneLemonApplet.jar"));
        // The segment between the context and applet.html may be anything without a slash, so this
        // regex only fixes the page name and the code parameter, which is the unique id.
        assertTrue(context.createAppletUrl(resource).matches(CONTEXT + "[^/]+/applet\\.html\\?code=" + resource.getUniqueId()));
        assertTrue(DavResourceContext.getContexts().contains(context));

        assertEquals("document.getElementById('sanelemon_applet').openDavUrl('" + resourceUrl + "')",
                DavUtils.buildJsFunction(resource, CONTEXT));
        assertEquals("document.getElementById('mine')", DavUtils.buildJsAppletTestFunction("mine"));
        String tag = DavUtils.buildAppletTag(CONTEXT);
        assertTrue(tag, tag.startsWith("<applet id=\"sanelemon_applet\" code=\"it.wego.webdav.applet.DavResourceApplet\""));
        assertTrue(tag, tag.contains("archive=\"" + context.getAppletJarPath() + "\""));

        DavUtils.DavParams params = DavUtils.getDavParams(resource, context);
        assertEquals(tag, params.getAppletTag());
        // getOpenFunc wraps the same openDavUrl call that buildJsFunction gives in an anonymous
        // function body ending in a semicolon.
        assertEquals("function(){ document.getElementById('sanelemon_applet').openDavUrl('" + resourceUrl + "'); }", params.getOpenFunc());

        String function = context.getJavascriptFunctionForResource(resource);
        assertTrue(function, function.contains("openDavUrl('" + resourceUrl + "')"));
        // The quotes around the archive path appear backslash-escaped, so the applet tag sits
        // inside a quoted JavaScript string here.
        assertTrue(function, function.contains("archive=\\\"" + context.getAppletJarPath() + "\\\""));
    }

    @Test
    public void contextUrlKeepsOrMovesThePort() throws Exception {
        // Every method of this proxy returns the same StringBuffer holding the page URL; a call
        // whose return type cannot hold a StringBuffer would throw ClassCastException.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> new StringBuffer("http://host:8080/app/page.jsp"));
        // With only the request and "app", the result keeps host:8080/app from the request URL and
        // ends in "Milton/", the same string as CONTEXT.
        assertEquals(CONTEXT, DavUtils.buildContextUrl(request, "app", null, null, null));
        // Folder "Dav", "auto" and port "9090" still take host and app from the request but give
        // port 9090 and the folder Dav.
        assertEquals("http://host:9090/app/Dav/", DavUtils.buildContextUrl(request, "app", "Dav", "auto", "9090"));
        // With no request, the given URL comes back unchanged when the port is "auto".
        assertEquals(CONTEXT, DavUtils.buildContextUrl(null, "app", null, CONTEXT, "auto"));
        assertEquals("http://host:9090/app/Milton/", DavUtils.buildContextUrl(CONTEXT, "9090"));

        // The trailing "MiltonTest" segment is replaced by "Milton/", and "auto" keeps port 8080.
        assertEquals(CONTEXT, DavResourceContext.getResourceContext("http://host:8080/app/MiltonTest", "MiltonTest", "auto").getUrl());
        // With a null name and port, a URL ending in "/app/" just gains "Milton/".
        assertEquals(CONTEXT, DavResourceContext.getResourceContext("http://host:8080/app/", null, null).getUrl());
        assertEquals("http://host:9090/app/Milton/",
                DavResourceContext.getResourceContext("http://host:8080/app/MiltonTest", "MiltonTest", "9090").getUrl());
        // A port that is not a number throws NumberFormatException from both builders; the empty
        // catch blocks are the passing case.
        try {
            DavUtils.buildContextUrl(CONTEXT, "port");
            fail("a port that is not a number was accepted");
        } catch (NumberFormatException expected) {
        }
        try {
            DavResourceContext.getResourceContext("http://host:8080/app/MiltonTest", "MiltonTest", "port");
            fail("a port that is not a number was accepted");
        } catch (NumberFormatException expected) {
        }
    }
}
