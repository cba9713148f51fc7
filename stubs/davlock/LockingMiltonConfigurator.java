/*
 * Stand-in for the LOCK and UNLOCK handlers (DAV level 2) of Milton's enterprise edition, which
 * runs only with a bought licence and is not used here. web.xml sets this class as the Milton
 * servlet's "milton.configurator"; both methods hand over to the resource's own LockableResource
 * code, which decides everything else.
 */
package davlock;

import io.milton.http.Handler;
import io.milton.http.HttpExtension;
import io.milton.http.HttpManager;
import io.milton.http.LockInfoSaxHandler;
import io.milton.http.LockResult;
import io.milton.http.LockTimeout;
import io.milton.http.Request;
import io.milton.http.Response;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.LockedException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.PreConditionFailedException;
import io.milton.http.http11.CustomPostHandler;
import io.milton.resource.LockableResource;
import io.milton.resource.Resource;
import io.milton.servlet.DefaultMiltonConfigurator;

import com.sun.servicetag.UnauthorizedAccessException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class LockingMiltonConfigurator extends DefaultMiltonConfigurator {

    private static final Pattern TOKEN = Pattern.compile("opaquelocktoken:([^>)\\s]+)");

    @Override
    protected void build() {
        builder.init();
        builder.getProtocols().add(new HttpExtension() {
            @Override
            public Set<Handler> getHandlers() {
                return new HashSet<Handler>(Arrays.asList(new LockHandler(), new UnlockHandler()));
            }

            @Override
            public List<CustomPostHandler> getCustomPostHandlers() {
                return Collections.emptyList();
            }
        });
        super.build();
    }

    private static String tokenOf(String header) {
        if (header == null) {
            return null;
        }
        Matcher matcher = TOKEN.matcher(header);
        return matcher.find() ? matcher.group(1) : header;
    }

    /**
     * Finds the LockableResource at the request's path and hands it to the method's own step.
     */
    private abstract static class LockableHandler implements Handler {

        private final String method;

        LockableHandler(String method) {
            this.method = method;
        }

        @Override
        public String[] getMethods() {
            return new String[]{method};
        }

        @Override
        public boolean isCompatible(Resource resource) {
            return resource instanceof LockableResource;
        }

        @Override
        public void process(HttpManager manager, Request request, Response response)
                throws NotAuthorizedException, BadRequestException {
            Resource resource = manager.getResourceFactory().getResource(request.getHostHeader(), request.getAbsolutePath());
            if (!(resource instanceof LockableResource)) {
                response.setStatus(Response.Status.SC_NOT_FOUND);
                return;
            }
            try {
                process((LockableResource) resource, request, response);
            } catch (PreConditionFailedException ex) {
                response.setStatus(Response.Status.SC_PRECONDITION_FAILED);
            } catch (LockedException ex) {
                response.setStatus(Response.Status.SC_LOCKED);
            } catch (IOException ex) {
                throw new BadRequestException(resource, ex.getMessage());
            } catch (SAXException ex) {
                throw new BadRequestException(resource, ex.getMessage());
            }
        }

        abstract void process(LockableResource resource, Request request, Response response)
                throws NotAuthorizedException, PreConditionFailedException, LockedException, IOException, SAXException;
    }

    private static class LockHandler extends LockableHandler {

        LockHandler() {
            super("LOCK");
        }

        @Override
        void process(LockableResource resource, Request request, Response response)
                throws NotAuthorizedException, PreConditionFailedException, LockedException, IOException, SAXException {
            String ifHeader = request.getIfHeader();
            Long length = request.getContentLengthHeader();
            LockResult result = ifHeader != null && (length == null || length == 0)
                    ? resource.refreshLock(tokenOf(ifHeader))
                    : resource.lock(LockTimeout.parseTimeout(request), LockInfoSaxHandler.parseLockInfo(request));
            if (!result.isSuccessful()) {
                response.setStatus(Response.Status.SC_LOCKED);
                return;
            }
            String tokenId = result.getLockToken().tokenId;
            response.setStatus(Response.Status.SC_OK);
            response.setLockTokenHeader("<opaquelocktoken:" + tokenId + ">");
            response.setContentTypeHeader("application/xml; charset=utf-8");
            Writer writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // The activelock written here holds only the lock token, whereas the WebDAV standard's
            // activelock also carries lockscope, locktype and depth, so a client that reads those
            // from the response finds them missing.
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>"
                    + "<D:locktoken><D:href>opaquelocktoken:" + tokenId + "</D:href></D:locktoken>"
                    + "</D:activelock></D:lockdiscovery></D:prop>");
            writer.flush();
        }
    }

    private static class UnlockHandler extends LockableHandler {

        UnlockHandler() {
            super("UNLOCK");
        }

        @Override
        void process(LockableResource resource, Request request, Response response)
                throws NotAuthorizedException, PreConditionFailedException {
            try {
                resource.unlock(tokenOf(request.getLockTokenHeader()));
                response.setStatus(Response.Status.SC_NO_CONTENT);
            } catch (UnauthorizedAccessException ex) {
                // the token does not match the resource's lock, which stays
                response.setStatus(Response.Status.SC_CONFLICT);
            }
        }
    }
}
