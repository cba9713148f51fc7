/*
 * Serves a test page that lets a browser open one in-memory document over WebDAV. A static
 * initializer loads the classpath resource test.doc once, when the class loads, into a shared
 * VolatileDavResource. Each GET builds a resource context from the request URL, asks it for the
 * JavaScript that opens that resource, and renders test.ftl with that script.
 */
package it.wego.webdav;

import freemarker.template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DavResourceTestServet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(DavResourceTestServet.class);
    /**
     * Shared by every request and exposed publicly; it is assigned exactly once in the static
     * block, which is why it can be final.
     */
    public static final DavResource davResource;

    static {
        logger.debug("loading class");
        // Any failure here, including a missing test.doc, is logged and rethrown, so class
        // initialization fails and the servlet cannot be loaded.
        try {
            InputStream docIn = DavResourceTestServet.class.getResourceAsStream("test.doc");
            byte[] data;
            try {
                data = IOUtils.toByteArray(docIn);
            } finally {
                docIn.close();
            }
            davResource = new VolatileDavResource(data, "test.doc");
            davResource.cache();
        } catch (Throwable ex) {
            logger.error("error", ex);
            throw new RuntimeException(ex);
        }
        logger.debug("class ready");
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        logger.info("servlet ready");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            response.setContentType("text/html");
            // uso il req url in sostituzione all'url della webapp
            DavResourceContext davResourceContext = DavResourceContext.getResourceContext(request.getRequestURL().toString(), "MiltonTest", null);
            String javascriptFunction = davResourceContext.getJavascriptFunctionForResource(davResource);
            Template template = DavUtils.getFtlConfiguration().getTemplate("test.ftl");
            // The model holds only the key javascriptFunction, which is the name test.ftl must use
            // to reach the script.
            Map data = Collections.singletonMap("javascriptFunction", javascriptFunction);
            template.process(data, response.getWriter());
        } catch (Exception ex) {
            logger.error("error", ex);
            throw new RuntimeException(ex);
        }
    }
}
