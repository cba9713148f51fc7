package it.wego.webdav;

import io.milton.resource.Resource;
import io.milton.http.ResourceFactory;

import java.lang.reflect.Constructor;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create/retrieve resources retrieved from Milton dispatcher.
 *
 * This factory takes resource informations from the request path and creates the resources accordingly.
 * 
 */
public class DavResourceFactory implements ResourceFactory {

    private static final Logger logger = LoggerFactory.getLogger(DavResourceFactory.class);

    // extract resource key form resource name
    @Override
    public Resource getResource(String host, String path) {
        // get path segments
        String[] split = path.replaceAll("/+", "/").split("/");
        // the root path has no segment, so no resource
        if (split.length == 0) {
            return null;
        }

        // if last segment has no extension, directory requested
        boolean isFolder = !split[split.length - 1].contains(".");

        // get last token in path, or the second to last if a file is requested
        String key = split[isFolder ? split.length - 1 : split.length - 2];

        // try to recover the resource, take it from the cache if already created
        DavResource resource = getResource(key);
        if (resource == null) {
            logger.debug("resource not found : '"+path+"' , "+key);
            return null;
        } else {
            // log export
            logger.trace("serving resource '"+host+path+"' : "+key+(isFolder ? "/" : ""));

            // return the resource's parent if is a directory request
            return isFolder ? resource.getResourceParent() : resource;
        }
    }

    // returns any instance of DavResource servable using Milton
    public static DavResource getResource(String key) {
        logger.trace("obtaining resource : "+key);
        // 1. try from cache
        DavResource resource = getCachedResource(key);
        if (resource == null) {
            logger.trace("resource not found in cache : "+key);
            // 2. istantiate resource from DavResources constructor
            resource = makeResource(key);
        } else {
            logger.trace("got cached resource : "+resource);
        }
        return resource;
    }

    public static DavResource getCachedResource(String key) {
        DavResource resource = null;
        DavResourceHolder davResourceHolder = DavResourceHolder.getInstance();
        try {
            resource = davResourceHolder.getResource(DavResourceHolder.JCS_ETERNAL_REGION, key);
            if (resource==null) {
                resource = davResourceHolder.getResource(DavResourceHolder.JCS_REGULAR_REGION, key);
            }
        } catch (Exception ex) {
            logger.error("unable to find resource for key = {}", key);
            logger.error("unable to find resource, error", ex);
        }
        return resource;
    }

    public static DavResource makeResource(String key) {
        try {
            if (!DavResource.isKey(key)) {
                return null;
            }
            Class clazz = DavResource.extractKeyClass(key);
            if (!DavResource.isClassReflectionAllowed(clazz)) {
                logger.warn("not authorized to use reflection with class "+clazz);
                return null;
            }
            // call the constructor taking one String per key field
            logger.trace("istantializing resource "+clazz+" : "+key);
            Object[] args = DavResource.extractKeyFields(key);
            Class[] argTypes = Collections.nCopies(args.length, String.class).toArray(new Class[args.length]);
            Constructor constructor = clazz.getConstructor(argTypes);
            DavResource resource = (DavResource) constructor.newInstance(args);
            resource.cache(DavResourceHolder.JCS_REGULAR_REGION);
            return resource;
        } catch (Exception ex) {
            logger.error("unable to instantialize resource class", ex);
            return null;
        }
    }

}
