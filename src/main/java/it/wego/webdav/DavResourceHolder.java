/*
 * Singleton registry holding resources in two named regions. The eternal region is a plain HashMap
 * with no expiry; the regular region is a cache map whose entries drop 10 hours after last access.
 * Gets through the asMap view never call the throwing loader, so a missing key reads as null.
 */
package it.wego.webdav;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DavResourceHolder {

    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Region names double as map keys. Any other name makes getResource and putResource throw
     * NullPointerException.
     */
    public static final String JCS_ETERNAL_REGION = "ethernalRegion";
    public static final String JCS_REGULAR_REGION = "regularRegion";

    private static DavResourceHolder davResourceHolder = new DavResourceHolder();

    public static DavResourceHolder getInstance() {
        return davResourceHolder;
    }

    /**
     * Filled only by the constructor, so after construction it holds exactly these two regions.
     */
    private Map<String, Map<String, DavResource>> resourceHolders = Maps.newHashMap();

    private DavResourceHolder() {
        // create ethernal holding structure
        Map<String, DavResource> eternalHolder = Maps.newHashMap();
        resourceHolders.put(JCS_ETERNAL_REGION, eternalHolder);
        // create regular holding structure
        Cache<String, DavResource> cache = CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.HOURS).build(
                new CacheLoader<String, DavResource>() {

                    @Override
                    public DavResource load(String key) throws Exception {
                        throw new UnsupportedOperationException("key "+key+"not present in cache");
                    }
                });
        Map<String, DavResource> regularHolder = cache.asMap();
        resourceHolders.put(JCS_REGULAR_REGION, regularHolder);
    }

    public DavResource getResource(String region, String key) {
        logger.debug("looking for resource {} @ {}", key, region);
        return resourceHolders.get(region).get(key);
    }

    /**
     * A second put under the same key replaces the earlier resource.
     */
    public void putResource(String region, String key, DavResource davResource) {
        logger.debug("holding resource {} @ {}", key, region);
        resourceHolders.get(region).put(key, davResource);
    }

}
