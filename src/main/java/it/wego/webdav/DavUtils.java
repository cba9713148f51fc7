/*
 * Builds the HTML and JavaScript snippets that embed the DAV applet in a page and make it open a
 * resource URL, and also computes the base URL of the Milton servlet. A static initializer
 * prepares one FreeMarker configuration shared by all callers. The buildJsFunction and
 * buildAppletTag overloads fill in the default applet id or turn a context URL into a
 * DavResourceContext, then delegate to the fullest overload. The JavaScript and the applet tag
 * must use the same id for the call to reach the applet.
 */
package it.wego.webdav;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DavUtils {

    private static final Logger logger = LoggerFactory.getLogger(DavUtils.class);
    private static final Configuration ftlConfiguration;
    public static final String MILTON_DEFAULT_SERVLET_NAME = "Milton";
    public static final String DEFAULT_APPLET_ID = "sanelemon_applet";

    static {
        logger.debug("loading ftlConfiguration");
        try {
            ftlConfiguration = new Configuration();
            ftlConfiguration.setObjectWrapper(new DefaultObjectWrapper());
            // Templates are looked up on the classpath relative to the package of
            // DavResourceTestServet, so test.ftl is expected next to that class.
            ftlConfiguration.setClassForTemplateLoading(DavResourceTestServet.class, "");
        } catch (Throwable ex) {
            logger.error("error", ex);
            throw new RuntimeException(ex);
        }
        logger.debug("ftlConfiguration ready");
    }

    protected static Configuration getFtlConfiguration() {
        return ftlConfiguration;
    }

    @Deprecated
    public static DavResourceContext getResourceContext(String servletUrl, String servletName, String miltonPort) throws Exception {
        return DavResourceContext.getResourceContext(servletUrl, servletName, miltonPort);
    }

    @Deprecated
    public static DavParams getDavParams(DavResource davResource, DavResourceContext resourceContext) {
        String resourceUrl = resourceContext.createPath(davResource);
        String appletUrl = resourceContext.getAppletJarPath();
        String appletId = DEFAULT_APPLET_ID;
        String appletTag = new StringBuilder()
                .append("<applet id=\"").append(appletId).append("\"")
                .append(" code=\"it.wego.webdav.applet.DavResourceApplet\"")
                .append(" mayscript=\"mayscript\" ")
                .append("width=\"0\" height=\"0\"").append(" ")
                .append("archive=\"").append(appletUrl).append("\"")
                .append(" ")
                .append("alt=\"!! APPLET JAVA NON SUPPORTATE !!\"/>")
                .toString();
        // Unlike buildJsFunction, this wraps the call in an anonymous function body, so the result
        // is a function value rather than an expression to evaluate.
        String jsScript = "function(){"
                + " document.getElementById('" + appletId + "').openDavUrl('" + resourceUrl + "'); "
                + "}";
        return new DavParams(appletTag, jsScript);
    }

    @Deprecated
    public static class DavParams {

        private String appletTag;
        private String openFunc;

        public DavParams() {
        }

        public DavParams(String appletTag, String openFunc) {
            this.appletTag = appletTag;
            this.openFunc = openFunc;
        }

        public String getAppletTag() {
            return appletTag;
        }

        public void setAppletTag(String appletTag) {
            this.appletTag = appletTag;
        }

        public String getOpenFunc() {
            return openFunc;
        }

        public void setOpenFunc(String openFunc) {
            this.openFunc = openFunc;
        }
    }

    public static String buildJsFunction(DavResource davResource, String resourceContextUrl) {
        return buildJsFunction(DEFAULT_APPLET_ID, davResource, resourceContextUrl);
    }

    public static String buildJsFunction(String appletId, DavResource davResource, String resourceContextUrl) {
        DavResourceContext resourceContext = DavResourceContext.getResourceContext(resourceContextUrl);
        return buildJsFunction(appletId, davResource, resourceContext);
    }

    public static String buildJsFunction(DavResource davResource, DavResourceContext resourceContext) {
        return buildJsFunction(DEFAULT_APPLET_ID, davResource, resourceContext);
    }

    public static String buildJsFunction(String appletId, DavResource davResource, DavResourceContext resourceContext) {
        String resourceUrl = resourceContext.createPath(davResource);
        return buildJsFunction(appletId, resourceUrl);
    }

    public static String buildJsFunction(String appletId, String resourceUrl) {
        return "document.getElementById('" + appletId + "').openDavUrl('" + resourceUrl + "')";
    }

    public static String buildAppletTag(String appletId, String resourceContextUrl) {
        return buildAppletTag(appletId, DavResourceContext.getResourceContext(resourceContextUrl));
    }

    public static String buildAppletTag(String resourceContextUrl) {
        return buildAppletTag(DEFAULT_APPLET_ID, DavResourceContext.getResourceContext(resourceContextUrl));
    }

    public static String buildAppletTag(DavResourceContext resourceContext) {
        return buildAppletTag(DEFAULT_APPLET_ID, resourceContext);
    }

    public static String buildJsAppletTestFunction() {
        return buildJsAppletTestFunction(DEFAULT_APPLET_ID);
    }

    /**
     * The expression evaluates to the applet element, or to null when no element with that id is
     * on the page, so callers can test whether the applet was embedded.
     */
    public static String buildJsAppletTestFunction(String appletId) {
        return "document.getElementById('" + appletId + "')";
    }

    /**
     * Zero width and height keep the applet invisible; the archive attribute points to the jar
     * path supplied by the context.
     */
    public static String buildAppletTag(String appletId, DavResourceContext resourceContext) {
        return "<applet id=\"" + appletId + "\" code=\"it.wego.webdav.applet.DavResourceApplet\" mayscript=\"mayscript\" width=\"0\" height=\"0\" "
                + "archive=\"" + resourceContext.getAppletJarPath() + "\" alt=\"!! APPLET JAVA NON SUPPORTATE !!\"/>";
    }

    /**
     * Resolves the Milton base URL from the current request unless an explicit path is given, then
     * optionally forces a port.
     */
    public static String buildContextUrl(HttpServletRequest request, String webappName, String miltonServletName, String miltonPath, String miltonPort) {
        if (miltonPath == null || miltonPath.equalsIgnoreCase("auto")) {
            if (miltonServletName == null) {
                miltonServletName = MILTON_DEFAULT_SERVLET_NAME;
            }
            miltonPath = request.getRequestURL().toString().replaceFirst("(/" + webappName + ").*", "$1" + "/" + miltonServletName + "/");
        }
        // A null or auto port leaves the URL's port as it is; any other value must parse as an
        // integer.
        if (miltonPort == null || miltonPort.equalsIgnoreCase("auto")) {
        } else {
            miltonPath = buildContextUrl(miltonPath, miltonPort);
        }
        return miltonPath;
    }

    public static String buildContextUrl(String miltonPath, String miltonPort) {
        Integer port = Integer.parseInt(miltonPort);
        try {
            URL baseUrl = new URL(miltonPath);
            URL newUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(), port, baseUrl.getFile());
            miltonPath = newUrl.toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
        return miltonPath;
    }
}
