package it.wego.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.milton.resource.PutableResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the webapp as web.xml wires it, on a free loopback port, and speaks HTTP to it.
 */
public class WebappTest {

    private static Server server;
    private static HttpClient client;
    private static int port;
    /**
     * Built from the port the server really bound, so createPath and getAppletJarPath give URLs
     * this server answers.
     */
    private static DavResourceContext context;
    /**
     * The original bytes of test.doc, used both as the expected download and to restore the shared
     * document after a write.
     */
    private static byte[] testDoc;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the real number can be read only once start has
        // run.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Serves src/main/webapp at the root, so the test page is at /MiltonTest and the DAV
        // resources sit under /Milton/.
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // the test shares the webapp's classes, so it sees the same resources and settings
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        client = new HttpClient();
        client.start();
        context = DavResourceContext.getResourceContext("http://127.0.0.1:" + port + "/Milton/");
        testDoc = IOUtils.toByteArray(DavResourceTestServet.class.getResourceAsStream("test.doc"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The client is stopped before the server, so no request is still in flight when the
        // server goes down.
        client.stop();
        server.stop();
    }

    /**
     * The headers come as name and value pairs, so send("PROPFIND", url, null, "Depth", "1") sets
     * Depth: 1; an odd count throws ArrayIndexOutOfBoundsException. Any body is sent as
     * text/plain, whatever it holds.
     */
    private static ContentResponse send(String method, String url, byte[] body, String... headers) throws Exception {
        Request request = client.newRequest(url).method(method);
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        if (body != null) {
            request.content(new BytesContentProvider("text/plain", body));
        }
        return request.send();
    }

    private static String docUrl() {
        // The shared resource of the test servlet under this context, which is context URL, unique
        // id, then "/test.doc", as the last assertion of the page test confirms.
        return context.createPath(DavResourceTestServet.davResource);
    }

    @Test
    public void testPageOpensTestDocThroughTheApplet() throws Exception {
        ContentResponse page = send("GET", "http://127.0.0.1:" + port + "/MiltonTest", null);
        assertEquals(200, page.getStatus());
        String html = page.getContentAsString();
        // This matches only when the page's link uses the same host and port as the test context.
        assertTrue(html, html.contains("openDavUrl('" + docUrl() + "')"));
        assertTrue(html, html.contains("applet id=") && html.contains(context.getAppletJarPath()));
        assertTrue(docUrl().endsWith("/Milton/" + DavResourceTestServet.davResource.getUniqueId() + "/test.doc"));
    }

    @Test
    public void downloadGivesTheBytesAndUnknownIdIsNotFound() throws Exception {
        ContentResponse response = send("GET", docUrl(), null);
        assertEquals(200, response.getStatus());
        assertArrayEquals(testDoc, response.getContent());
        // An id that names no resource gives 404.
        assertEquals(404, send("GET", context.createPath("unknown", "test.doc"), null).getStatus());
        // The factory is called directly here, with no server involved; the bare root path
        // resolves to no resource.
        assertNull(new DavResourceFactory().getResource("127.0.0.1", "/"));
    }

    @Test
    public void saveKeepsNewBytesAndReadOnlyIsConflict() throws Exception {
        byte[] saved = "saved by the editor".getBytes(StandardCharsets.UTF_8);
        // A PUT over the existing document answers 201, and the next GET returns the new bytes.
        assertEquals(201, send("PUT", docUrl(), saved).getStatus());
        assertArrayEquals(saved, send("GET", docUrl(), null).getContent());
        // Restores test.doc so tests that run later still download the original bytes.
        send("PUT", docUrl(), testDoc);
        // The applet jar path refuses writes and answers 409.
        assertEquals(409, send("PUT", context.getAppletJarPath(), saved).getStatus());
    }

    @Test
    public void propfindListsTheResource() throws Exception {
        String folder = context.getUrl() + DavResourceTestServet.davResource.getUniqueId() + "/";
        // With Depth 1 the listing covers the folder's children, so the 207 Multi-Status body
        // holds an href ending in /test.doc.
        ContentResponse response = send("PROPFIND", folder, null, "Depth", "1");
        assertEquals(207, response.getStatus());
        assertTrue(response.getContentAsString().contains("/test.doc</d:href>"));
    }

    @Test
    public void lockRefreshAndUnlock() throws Exception {
        // Asks for an exclusive write lock with owner "editor".
        byte[] lockInfo = ("<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
                + "<D:locktype><D:write/></D:locktype><D:owner>editor</D:owner></D:lockinfo>").getBytes(StandardCharsets.UTF_8);
        // Second-600 asks for a lock lasting 600 seconds.
        ContentResponse lock = send("LOCK", docUrl(), lockInfo, "Timeout", "Second-600");
        assertEquals(200, lock.getStatus());
        String token = lock.getHeaders().get("Lock-Token");
        assertTrue(token, token.startsWith("<opaquelocktoken:"));
        // The header wraps the token in angle brackets; substring(1, length - 1) strips them so
        // the text can be found in the href of the XML body.
        assertTrue(lock.getContentAsString().contains(token.substring(1, token.length() - 1)));
        // The If header takes the form "(<opaquelocktoken:id>)", from which the handler pulls out
        // the id.
        String ifHeader = "(" + token + ")";

        // While the document is locked, a second LOCK and a PUT without the token both get 423;
        // the same PUT carrying the token in If succeeds.
        assertEquals(423, send("LOCK", docUrl(), lockInfo).getStatus());
        assertEquals(423, send("PUT", docUrl(), testDoc).getStatus());
        assertEquals(201, send("PUT", docUrl(), testDoc, "If", ifHeader).getStatus());
        // A LOCK with an If header and no body is a refresh, and it keeps the same token.
        assertEquals(token, send("LOCK", docUrl(), null, "If", ifHeader).getHeaders().get("Lock-Token"));

        // A wrong token gives 409 and leaves the lock in place, which the next PUT's 423 shows;
        // only the right token frees the document.
        assertEquals(409, send("UNLOCK", docUrl(), null, "Lock-Token", "<opaquelocktoken:wrong>").getStatus());
        assertEquals(423, send("PUT", docUrl(), testDoc).getStatus());
        assertEquals(204, send("UNLOCK", docUrl(), null, "Lock-Token", token).getStatus());
        assertEquals(201, send("PUT", docUrl(), testDoc).getStatus());

        // The jar resource cannot be locked, so the LOCK answers 423.
        assertEquals(423, send("LOCK", context.getAppletJarPath(), lockInfo).getStatus());
    }

    @Test
    public void resourceIsRebuiltFromItsKey() throws Exception {
        File file = File.createTempFile("keyed", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "on disk".getBytes(StandardCharsets.UTF_8));
        FileDavResource resource = new FileDavResource(file.getPath());
        // Until FileDavResource is allowed below, the URL built after this call answers 404;
        // afterwards the same URL serves the file's content.
        resource.useKeyUUID();
        String url = context.createPath(resource);

        assertEquals(404, send("GET", url, null).getStatus());
        // A static setting, so it stays for any test that runs later in this JVM.
        DavResource.allowClassReflection(FileDavResource.class);
        assertEquals("on disk", send("GET", url, null).getContentAsString());
        send("PUT", url, "written".getBytes(StandardCharsets.UTF_8));
        // The PUT wrote through to the file on disk.
        assertEquals("written", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        InputStream in = new ByteArrayInputStream(new byte[1]);
        try {
            ((PutableResource) resource.getResourceParent()).createNew("../escaped.txt", in, 1L, "text/plain");
            fail("a name leaving the folder was accepted");
        } catch (IOException expected) {
            assertEquals("written", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void appletJarIsServed() throws Exception {
        // The served jar must equal the classpath resource SaneLemonApplet.jar.file byte for byte.
        byte[] jar = IOUtils.toByteArray(getClass().getClassLoader().getResourceAsStream("SaneLemonApplet.jar.file"));
        assertArrayEquals(jar, send("GET", context.getAppletJarPath(), null).getContent());
    }

    @Test
    public void appletPageCarriesTheResourceAndRedirect() throws Exception {
        // the applet page belongs to the context made last
        DavResourceContext local = DavResourceContext.getResourceContext("http://localhost:" + port + "/Milton/");
        String url = local.createAppletUrl(DavResourceTestServet.davResource);
        String html = send("GET", url, null).getContentAsString();
        assertTrue(html, html.contains("<object "));
        assertTrue(html, html.contains("archive=\"" + local.getAppletJarPath() + "\""));
        assertTrue(html, html.contains("<param name=\"url\" value=\"" + local.createPath(DavResourceTestServet.davResource) + "\"/>"));
        // No redirect parameter is written before setAppletRedirect is called.
        assertTrue(html, !html.contains("redirect"));

        local.setAppletRedirect("http://localhost/back?a=1&b=2");
        html = send("GET", url, null).getContentAsString();
        // The ampersand in the redirect URL comes out as &amp; inside the param value.
        assertTrue(html, html.contains("<param name=\"redirect\" value=\"http://localhost/back?a=1&amp;b=2\"/>"));
    }
}
