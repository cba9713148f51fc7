/*
 * Exposes a file on disk as a DAV resource. Reads stream the file's bytes out. Writes stream the
 * incoming bytes into the file and then move it to a name resolved in the same directory.
 * Read-only status follows the file's write permission, and every response is declared
 * application/octet-stream.
 */
package it.wego.webdav;

import io.milton.http.Range;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDavResource extends DavResource {
    private static final Logger logger = LoggerFactory.getLogger(FileDavResource.class);
    private File file;

    public FileDavResource(String path) {
        super(path);
        file = new File(path);
    }

    public String getName() {
        return file.getName();
    }

    /**
     * Copies the whole file regardless of the requested range; the input stream is closed even if
     * the copy fails.
     */
    public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType) throws IOException, NotAuthorizedException, BadRequestException {
        logger.info(this + " : sending file");
        FileInputStream fileIn = new FileInputStream(file);
        try {
            IOUtils.copy(fileIn, out);
        } finally {
            fileIn.close();
        }
    }

    public String getContentType(String accepts) {
        return "application/octet-stream";
    }

    @Override
    protected void storeData(InputStream in, String name, String contentType) throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
        logger.info(this + " : receving file");
        // The name is resolved before the file is opened, so a rejected name leaves the existing
        // file untouched.
        File target = resolveTarget(name);
        FileOutputStream fileOut = new FileOutputStream(file);
        try {
            IOUtils.copy(in, fileOut);
        } finally {
            fileOut.close();
        }
        // File.renameTo reports failure by returning false, so that result is turned into an
        // IOException here.
        if (!file.renameTo(target)) {
            throw new IOException("unable to rename " + file + " to " + target);
        }
    }

    /**
     * Rejects any name whose canonical path leaves the directory holding the file, for example
     * ../other.doc. The trailing separator in the prefix stops a sibling directory such as docs2
     * from matching docs.
     */
    private File resolveTarget(String name) throws IOException {
        File target = new File(file.getParentFile(), name);
        String dirPath = file.getAbsoluteFile().getParentFile().getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("invalid resource name: " + name);
        }
        return target;
    }

    public boolean isReadOnly() {
        return !file.canWrite();
    }
}
