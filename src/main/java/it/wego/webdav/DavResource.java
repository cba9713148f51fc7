/*
 * Models a WebDAV resource whose identity is a key built from its constructor string fields plus
 * its concrete class name. That key is written as JSON and encoded as URL-safe Base64. From it the
 * constructor derives a name-based digest UUID and a randomly salted per-instance UUID. Whichever
 * of digest, instance id or raw key is selected becomes the unique id, which is both the cache key
 * in DavResourceHolder and the folder name of the synthetic parent. Static helpers decode a key
 * back into fields and class, so a resource can be rebuilt from a URL segment only for
 * allow-listed classes. Locks live in two static expiring maps shared by every instance and
 * guarded by one monitor.
 */
package it.wego.webdav;

import io.milton.http.Auth;
import io.milton.resource.GetableResource;
import io.milton.http.LockInfo;
import io.milton.http.LockResult;
import io.milton.http.LockTimeout;
import io.milton.http.LockToken;
import io.milton.resource.LockableResource;
import io.milton.resource.PropFindableResource;
import io.milton.resource.PutableResource;
import io.milton.http.Request;
import io.milton.resource.Resource;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.LockedException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.PreConditionFailedException;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.gson.Gson;
import com.sun.servicetag.UnauthorizedAccessException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebDAV resource implementation.
 *
 * Other than WebDAV compatibility basic support for some interface extensions
 * are implemented.
 *
 */
public abstract class DavResource implements Serializable, Resource, GetableResource, PropFindableResource, LockableResource  {

    /**
     * Shared by the description and the key encoding, so both use the same JSON array form of the
     * fields.
     */
    private static final Gson gson = new Gson();
    private static final Logger logger = LoggerFactory.getLogger(DavResource.class);

    /**
     * Name-based UUID of the key, so equal class and fields always give the same value, even
     * across restarts.
     */
    private String digestUUID;
    private String strDesc;

    private String key;
    /**
     * Salted with a random UUID, so it differs for every object, even for equal fields.
     */
    private String istanceUUID;
    /**
     * The id currently exposed. It starts as the digest and is switched by the use*UUID methods.
     * cache() stores under this value, so select the id before caching.
     */
    private String externalUUID;

    private String contentType = "application/octet-stream";

    /**
     * Synthetic folder holding only this resource, so a directory request for the id can list the
     * resource and accept uploads into it.
     */
    private final Resource resourceParent = new BridgeResourceParent();
    /**
     * Fixed at construction. It is served as this resource's creation date and as the parent's
     * dates.
     */
    private final Date creationDate = new Date();
    private static final Charset charset = Charset.forName("UTF8");
    /**
     * Empty at start, so no class can be rebuilt from a key until it is registered here.
     */
    private static final Collection<Class> allowedReflectClasses = new ArrayList<Class>();

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Ignores the accept value and returns the stored content type.
     */
    @Override
    /**
     * @see Resource.getContentType
     */
    public String getContentType(String string) {
        return getContentType();
    }

    /**
     * Example: new R("a","b") in class p.R gets the description ["a","b"] and a key that is the
     * Base64 of ["a","b","p.R"]. Two objects with equal fields share the key and digest, never the
     * instance UUID.
     */
    protected DavResource(String... keyFields) {
        this.strDesc = gson.toJson(keyFields);
        this.key = generateKey(getClass(), keyFields);
        this.digestUUID = createDigestUUID(key);
        this.istanceUUID = createDigestUUID(key + UUID.randomUUID());
        
        this.externalUUID = digestUUID;
        logger.debug(this+" : created new resource");
    }

    /**
     * Type 3 (MD5-based) UUID of the string's bytes, taken in the platform default charset.
     */
    public static String createDigestUUID(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes()).toString();
    }

    public static void allowClassReflection(Class clazz) {
        allowedReflectClasses.add(clazz);
    }

    public static void denyClassReflection(Class clazz) {
        allowedReflectClasses.remove(clazz);
    }

    public static boolean isClassReflectionAllowed(Class clazz) {
        return allowedReflectClasses.contains(clazz);
    }

    /**
     * Appends the class name as the last element, so the key carries both the constructor
     * arguments and the type. Copying leaves the caller's array unchanged. URL-safe Base64 without
     * padding lets the key sit in one path segment; fields {"7"} for p.R encode the JSON
     * ["7","p.R"].
     */
    public static String generateKey(Class clazz, String... keyFields) {
        keyFields = Arrays.copyOf(keyFields, keyFields.length + 1);
        keyFields[keyFields.length - 1] = clazz.getName();

        byte[] data = gson.toJson(keyFields).getBytes(charset);
        return Base64.encodeBase64URLSafeString(data);
    }

    /**
     * Anything that parses as a UUID is rejected first, so digest and instance ids are treated as
     * cache lookups rather than decoded. Otherwise the string must be in the Base64 alphabet and
     * decode to a JSON string array. Any exception while decoding yields false.
     */
    public static boolean isKey(String candidate) {
        // check if is an uuid
        try {
            UUID.fromString(candidate);
            return false;
        } catch (IllegalArgumentException ex) {
            // fall through
        }
        if (!Base64.isBase64(candidate)) {
            return false;
        }
        // check if is a key
        try {
            return extractKeyData(candidate) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    private static String[] extractKeyData(String key) {
        byte[] data = Base64.decodeBase64(key);
        return gson.fromJson(new String(data, charset), String[].class);
    }

    /**
     * Drops the trailing class name, leaving the constructor fields in their original order.
     */
    public static String[] extractKeyFields(String key) {
        String[] keyFields = extractKeyData(key);
        return Arrays.copyOf(keyFields, keyFields.length - 1);
    }

    /**
     * The class name is the last array element. ClassNotFoundException propagates to the caller.
     */
    public static Class extractKeyClass(String key) throws ClassNotFoundException {
        String[] keyFields = extractKeyData(key);
        String className = keyFields[keyFields.length - 1];
        return Class.forName(className);
    }
    
    /**
     * Stores under the current externalUUID only. Switching the id later leaves the old entry in
     * place. Failures are logged and swallowed.
     */
    public void cache(String jcsRegion) {
        logger.trace(this+" : caching resource in "+jcsRegion);
        try {
            DavResourceHolder.getInstance().putResource(jcsRegion, externalUUID, this);
        } catch (Exception ex) {
            logger.error("unable to cache resource {} in region {}", this, jcsRegion);
            logger.error("got error", ex);
        }
    }

    public void cache() {
        cache(DavResourceHolder.JCS_REGULAR_REGION);
    }

    /**
     * Returns the new id. Cached copies stored afterwards are not shared with other objects built
     * from the same fields.
     */
    public String useInstanceUUID() {
        return this.externalUUID = this.istanceUUID;
    }

    /**
     * Exposes the raw encoded key, from which a request can rebuild the resource even when nothing
     * is cached.
     */
    public String useKeyUUID() {
        return this.externalUUID = this.key;
    }

    public String useDigestUUID() {
        return this.externalUUID = this.digestUUID;
    }

    abstract public boolean isReadOnly();

    /**
     * Reached from the parent's createNew on an upload into the id folder, after the read-only
     * check.
     */
    abstract protected void storeData(InputStream in, String name, String contentType)
            throws IOException, ConflictException, NotAuthorizedException, BadRequestException;

    public Long getMaxAgeSeconds(Auth auth) {
        return null;
    }

    public Long getContentLength() {
        return null;
    }

    @Override
    public String getUniqueId() {
        return this.externalUUID;
    }

    /**
     * Any credentials yield a fresh non-null object.
     */
    @Override
    public Object authenticate(String user, String password) {
        return new Object();
    }

    @Override
    public boolean authorise(Request rqst, Request.Method method, Auth auth) {
        return true;
    }

    @Override
    public String getRealm() {
        return null;
    }

    /**
     * A new Date on each call, so the resource always reports the current time as its last
     * modification.
     */
    @Override
    public Date getModifiedDate() {
        Date modDate = new Date();
        logger.trace(this+" : serving resource last modified date : "+modDate);
        return modDate;
    }

    @Override
    public String checkRedirect(Request rqst) {
        return null;
    }

    @Override
    public Date getCreateDate() {
        logger.trace(this+" : serving resource creation date : "+creationDate);
        return creationDate;
    }

    @Override
    public String toString() {
        return strDesc;
    }

    /**
     * The folder is named by externalUUID and its auth calls go to the outer resource. Every child
     * lookup returns the outer resource.
     */
    private class BridgeResourceParent implements Resource, PropFindableResource, PutableResource {

        @Override
        public String getUniqueId() {
            return null;
        }

        @Override
        public String getName() {
            return externalUUID;
        }

        @Override
        public Object authenticate(String user, String password) {
            return DavResource.this.authenticate(user, password);
        }

        @Override
        public boolean authorise(Request rqst, Request.Method method, Auth auth) {
            return DavResource.this.authorise(rqst, method, auth);
        }

        @Override
        public String getRealm() {
            return DavResource.this.getRealm();
        }

        @Override
        public Date getModifiedDate() {
            return creationDate;
        }

        @Override
        public String checkRedirect(Request rqst) {
            return null;
        }

        @Override
        public Date getCreateDate() {
            return creationDate;
        }

        @Override
        public Resource child(String childName) {
            // The child name is ignored, so any file name under the id folder maps to this
            // resource.
            return DavResource.this;
        }

        @Override
        public List<? extends Resource> getChildren() {
            return Collections.singletonList(DavResource.this);
        }

        /**
         * Rejects read-only resources with ConflictException. Otherwise it hands the stream, name
         * and content type to storeData and returns the outer resource.
         */
        @Override
        public Resource createNew(String name, InputStream in, Long length, String contentType)
                throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
            if (isReadOnly()) {
                logger.warn(this+" : tried to write, read-only resource");
                throw new ConflictException(this);
            }
            storeData(in, name, contentType);
            return DavResource.this;
        }

    }

    public Resource getResourceParent() {
        logger.trace(this+" : retrieving resource parent");
        return resourceParent;
    }
    
    /**
     * Static, so lock operations on all resources are serialized through this single monitor.
     */
    protected static final Object lockingLock;

    protected static class CurrentLock implements Serializable{

        final String resourceKey;
        /**
         * Transient, so the token is not written when a CurrentLock is serialized.
         */
        final transient LockToken token;
        final String lockedByUser;

        public CurrentLock(String resourceKey, LockToken token, String lockedByUser) {
            this.resourceKey = resourceKey;
            this.token = token;
            this.lockedByUser = lockedByUser;
        }

        @Override
        public String toString() {
            return token.tokenId;
        }
    }
    /**
     * Keyed by the resource key, not the exposed id, so every instance with the same class and
     * fields shares one lock. Both maps hold the same CurrentLock objects and are updated
     * together.
     */
    private static Map<String, CurrentLock> locksByResKey;
    private static Map<String, CurrentLock> locksByToken;
    
    static {
        lockingLock = new Object();
        try {
            // Entries expire 10 minutes after last access, apart from the token's own timeout.
            // Gets through an asMap view never call the loader, so a missing key reads as null.
            CacheBuilder cacheBuilder = CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES);
            locksByResKey = cacheBuilder.build(CacheLoader.from(Suppliers.ofInstance(null))).asMap();
            locksByToken = cacheBuilder.build(CacheLoader.from(Suppliers.ofInstance(null))).asMap();
        } catch (Exception ex) {
            String message = "unable to load DavResource configuration and/or initialize lock cache";
            logger.error(message, ex);
            // Rethrown as an Error, so class initialization fails instead of leaving the maps
            // null.
            throw new Error(message, ex);
        }
    }

    /**
     * Expiry is applied lazily here: an expired token is removed from both maps and reported as no
     * lock.
     */
    @Override
    public LockToken getCurrentLock() {
        synchronized (lockingLock) {
            logger.trace(this+" : retrieving lock");
            CurrentLock currentLock = locksByResKey.get(key);
            if (currentLock == null) {
                logger.trace(this+" : no lock found");
                return null;
            }
            logger.trace(this+" : found lock "+currentLock);
            LockToken token = currentLock.token;
            if (token.isExpired()) {
                logger.trace(this+" : lock "+currentLock+" has expired");
                removeLock(token);
                token = null;
            }
            return token;
        }
    }

    /**
     * Finds the entry by token id, then removes it from both maps by its stored resource key and
     * token id. An unknown token only logs a warning.
     */
    private void removeLock(LockToken token) {
        synchronized (lockingLock) {
            logger.debug(this+" : removing lock "+token.tokenId);
            CurrentLock currentLock = locksByToken.get(token.tokenId);
            if (currentLock != null) {
                try {
                    locksByResKey.remove(currentLock.resourceKey);
                    locksByToken.remove(currentLock.token.tokenId);
                } catch (Exception ex) {
                    logger.error(this+" : error while removing lock", ex);
                }
            } else {
                logger.warn(this+" : couldnt find lock "+token.tokenId);
            }
        }
    }

    /**
     * A read-only resource fails with ALREADY_LOCKED. Any live lock, even one held by the same
     * user, fails with PRECONDITION_FAILED. Otherwise a random token id is registered under both
     * the key and the token id.
     */
    @Override
    public LockResult lock(LockTimeout timeout, LockInfo lockInfo) throws NotAuthorizedException, PreConditionFailedException, LockedException {
        synchronized (lockingLock) {
            logger.debug(this+" : locking resource");
            if (isReadOnly()) {
                logger.debug(this+" : unable to lock, read only resource");
                return LockResult.failed(LockResult.FailureReason.ALREADY_LOCKED);
            }
            LockToken currentLock = getCurrentLock();
            if (currentLock != null) {
                logger.debug(this+" : unable to lock, already locked by others "+currentLock);
                return LockResult.failed(LockResult.FailureReason.PRECONDITION_FAILED);
            }
            LockToken newToken = new LockToken(UUID.randomUUID().toString(), lockInfo, timeout);
            CurrentLock newLock = new CurrentLock(key, newToken, lockInfo.lockedByUser);
            try {
                locksByResKey.put(key, newLock);
                locksByToken.put(newToken.tokenId, newLock);
            } catch (Exception ex) {
                logger.error(this+" : error while creating lock", ex);
                return LockResult.failed(LockResult.FailureReason.ALREADY_LOCKED);
            }
            logger.debug(this+" : locked resource "+newLock);
            return LockResult.success(newToken);
        }
    }

    /**
     * Finds the lock by token id alone and resets its start to now, so the timeout counts from the
     * refresh. An unknown id fails with ALREADY_LOCKED.
     */
    @Override
    public LockResult refreshLock(String tokenId) throws NotAuthorizedException, PreConditionFailedException {
        synchronized (lockingLock) {
            logger.debug(this+" : refreshing lock "+tokenId);
            if (isReadOnly()) {
                return LockResult.failed(LockResult.FailureReason.ALREADY_LOCKED);
            }
            CurrentLock curLock = locksByToken.get(tokenId);
            if (curLock == null) {
                logger.warn(this+" : couldnt find lock "+tokenId);
                return LockResult.failed(LockResult.FailureReason.ALREADY_LOCKED);
            }
            curLock.token.setFrom(new Date());
            return LockResult.success(curLock.token);
        }
    }

    /**
     * With no live lock it returns quietly. A different token id throws. A matching id is removed
     * from both maps.
     */
    @Override
    public void unlock(String tokenId) throws NotAuthorizedException, PreConditionFailedException {
        synchronized (lockingLock) {
            logger.debug(this+" : unlocking "+tokenId);
            LockToken lockToken = getCurrentLock();
            if (lockToken == null) {
                logger.debug(this+" : tried to unlock already unlocked resource");
                return;
            }
            if (!lockToken.tokenId.equals(tokenId)) {
                logger.warn(this+" : invalid unlock request "+tokenId+" , required "+lockToken);
                throw new UnauthorizedAccessException("Request lock id is not valid for" + this);
            }
            removeLock(lockToken);
            logger.debug(this+" : unlocked");
        }
    }

}
