/*
 * Keeps the document bytes and the file name in memory. sendContent writes out whatever bytes the
 * latest storeData left, so every read sees the last upload.
 */
package it.wego.webdav;

import io.milton.http.Range;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Risorsa DAV mantenuta solo in memoria: i dati ricevuti sostituiscono quelli correnti.
 */
public class VolatileDavResource extends DavResource {

    private byte[] data;
    private String fileName;
    private String contentType = "application/octet-stream";

    public VolatileDavResource(byte[] data, String fileName) {
        // The id is a name-based UUID of the file name's bytes, so resources built from the same
        // name share the same id.
        super(fileName, UUID.nameUUIDFromBytes(fileName.getBytes()).toString());
        this.fileName = fileName;
        this.data = data;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    protected void storeData(InputStream in, String name, String contentType) throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
        // The upload's name and content type are ignored; the name and the octet-stream type stay
        // as set at construction.
        data = IOUtils.toByteArray(in);
    }

    @Override
    public String getName() {
        return fileName;
    }

    public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType) throws IOException, NotAuthorizedException, BadRequestException {
        // Writes the whole array every time; the range argument is not used.
        IOUtils.write(data, out);
    }

    @Override
    public String getContentType(String accepts) {
        return contentType;
    }
}
