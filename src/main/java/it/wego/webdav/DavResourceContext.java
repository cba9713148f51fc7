/*
 * Keeps one context per base DAV URL in a static registry and builds resource URLs as base +
 * unique id + "/" + name, the shape DavResourceFactory parses back by taking the segment before
 * the file name. Each context owns two read-only resources kept in the eternal region. One streams
 * the applet jar from the classpath; the other renders an HTML page embedding the applet for the
 * resource named by the code query parameter. It also renders a JavaScript snippet from two
 * templates for opening a resource.
 */
package it.wego.webdav;

import io.milton.http.Range;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global context to get information about resources.
 * 
 * Keeps reference to the WebDav folder and provides basic support to create
 * resources paths, and JS/applet link.
 * 
 */
public class DavResourceContext {
    
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Guarded by its own monitor in getResourceContext. Contexts are never removed.
     */
    private static final Map<String, DavResourceContext> contextMap = new HashMap<String, DavResourceContext>();
    
    /**
     * The first call for a URL creates the context; later calls with the same string return that
     * instance.
     */
    public static DavResourceContext getResourceContext(String contextUrl) {
        synchronized (contextMap) {
            DavResourceContext resourceContext = contextMap.get(contextUrl);
            if (resourceContext == null) {
                resourceContext = new DavResourceContext(contextUrl);
                contextMap.put(contextUrl, resourceContext);
            }
            return resourceContext;
        }
    }
    
    public static DavResourceContext getResourceContext(String servletUrl, String servletName, String miltonPort) throws Exception {
        // build milton DAV url path
        String url = servletName!=null ? servletUrl.replaceFirst(servletName, "/Milton/") : servletUrl+"/Milton/";
        url = url.replaceAll("([^:])//+","$1/");
        
        if (miltonPort!=null && !miltonPort.equalsIgnoreCase("auto")) {
            Integer port = Integer.parseInt(miltonPort);
            // create port aware url
            URL baseUrl = new URL(url);
            URL newUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(), port, baseUrl.getFile());
            url = newUrl.toString();
        }
        
        // create context
        return getResourceContext(url);
    }
    
    /**
     * Returns the live values view, read without the registry monitor.
     */
    public static Collection<DavResourceContext> getContexts() {
        return contextMap.values();
    }
    
    // fields
    private String contextUrl;
    /**
     * Passed to the applet as a parameter when set; null leaves the parameter out.
     */
    private String redirect = null;
    
    // constructor
    private DavResourceContext(String contextUrl) {
        this.contextUrl = contextUrl;
        logger.info("initializing context '"+contextUrl+"'");
    }

    /**
     * Every context builds this with the same field "applet", so all share one key and digest id.
     * Each construction overwrites the same eternal entry. The initializer runs after the
     * superclass constructor, so the id is already set when cache runs.
     */
    private final DavResource appletJarResource = new UmmodifiableDavResource("applet") {
        {
            // this is always kept in memory
            cache(DavResourceHolder.JCS_ETERNAL_REGION);
        }
        
        @Override
        public String getName() {
            return APPLET_JAR_NAME;
        }

        // TODO use range
        @Override
        public void sendContent(OutputStream out, Range range, Map<String, String> map, String contentType) throws IOException, NotAuthorizedException, BadRequestException {
            logger.trace("sending applet to client");
            // The range is not applied; the whole jar is copied on every request.
            InputStream jarIn = this.getClass().getClassLoader().getResourceAsStream(APPLET_JAR_RESOURCE);
            try {
                IOUtils.copy(jarIn, out);
            } finally {
                jarIn.close();
            }
        }

        @Override
        public String getContentType(String accept) {
            return "application/java-archive";
        }
        
        @Override
        public boolean isReadOnly() {
            return true;
        }
    };
    
    private final DavResource appletHtmlResource = new UmmodifiableDavResource("html") {
        {
            // this is always kept in memory
            cache(DavResourceHolder.JCS_ETERNAL_REGION);
        }
        
        @Override
        public String getName() {
            return APPLET_HTML_NAME;
        }

        // TODO use range
        @Override
        public void sendContent(OutputStream out, Range range, Map<String, String> param, String contentType) throws IOException, NotAuthorizedException, BadRequestException {
            logger.trace("sending html applet to client");
            // The code value is resolved through the factory, cache first and then reflection. The
            // page uses this context's redirect.
            String resourceCode = param.get("code");
            DavResource resource = DavResourceFactory.getResource(resourceCode);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<html>")
                    .append("<head>")
                    .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">")
                    .append("<title>JSP Page</title>")
                    .append("</head>")
                    .append("<body>")
                    .append(createAppletHtmlTag(resource, DavResourceContext.this.redirect))
                    .append("</body>")
                    .append("</html>");
            // Flushed but not closed, so the output stream stays with the caller.
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(stringBuilder.toString());
            writer.flush();
        }

        @Override
        public String getContentType(String accept) {
            return "text/html";
        }
        
        @Override
        public boolean isReadOnly() {
            return true;
        }
    };
    
    private static final String APPLET_JAR_NAME = "SaneLemonApplet.jar";
    private static final String APPLET_JAR_RESOURCE = "SaneLemonApplet.jar.file";
    private static final String APPLET_HTML_NAME = "applet.html";
    
    /**
     * Emits a zero-size object element. The resource URL and redirect are HTML-escaped; the jar
     * path is inserted as built.
     */
    @Deprecated
    public String createAppletHtmlTag(DavResource resource, String redirect) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<object ")
                .append("height=\"0\" width=\"0\" code=\"it.wego.webdav.applet.DavResourceApplet\" archive=\"")
                .append(createPath(appletJarResource))
                .append("\"><param name=\"url\" value=\"")
                .append(StringEscapeUtils.escapeHtml(createPath(resource)))
                .append("\"/>");
        if (redirect!=null) {
            stringBuilder.append("<param name=\"redirect\" value=\"")
                    .append(StringEscapeUtils.escapeHtml(redirect))
                    .append("\"/>");
        }
        stringBuilder.append("</object>");
        return stringBuilder.toString();
    }
    
    public String getAppletJarPath() {
        return createPath(appletJarResource);
    }

    /**
     * Validate throws IllegalArgumentException when the id or name is null.
     */
    public String createPath(DavResource resource) {
        Validate.notNull(resource.getUniqueId());
        Validate.notNull(resource.getName());
        return createPath(resource.getUniqueId(), resource.getName());
    }
    
    public String createPath(String key, String name) {
        return contextUrl+key+"/"+name;
    }
    
    public String getUrl() {
        return contextUrl;
    }

    // TODO translate me into JS logic
    public String createAppletUrl(DavResource resource) {
        return createAppletUrl(resource.getUniqueId());
    }

    /**
     * The HTML resource reads this key back from its code parameter.
     */
    public String createAppletUrl(String key) {
        return createPath(appletHtmlResource)+"?code="+key;
    }

    public void setAppletRedirect(String redirect) {
        this.redirect = redirect;
    }

    /**
     * The fragment template is rendered first and stored in the same map, so the JavaScript
     * template can embed it. Any failure is wrapped in a RuntimeException.
     */
    public String getJavascriptFunctionForResource(DavResource davResource) {
        try {
            Map data = Maps.newHashMap();
            data.put("appletId", DavUtils.DEFAULT_APPLET_ID);
            data.put("resourceUrl", createPath(davResource));
            data.put("appletUrl", getAppletJarPath());

            Writer fragmentWriter = new StringWriter();
            DavUtils.getFtlConfiguration().getTemplate("appletHtmlFragment.ftl").process(data, fragmentWriter);
            data.put("appletHtmlFragment", fragmentWriter.toString());

            Writer jsWriter = new StringWriter();
            DavUtils.getFtlConfiguration().getTemplate("openDavResource.js.ftl").process(data, jsWriter);

            return jsWriter.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
}
