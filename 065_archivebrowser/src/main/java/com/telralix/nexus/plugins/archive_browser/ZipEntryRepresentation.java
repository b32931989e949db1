package com.telralix.nexus.plugins.archive_browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.restlet.data.MediaType;
import org.restlet.resource.InputRepresentation;
import org.sonatype.nexus.mime.MimeSupport;

/**
 * An {@link InputRepresentation} that provides an {@link OutputStream} back to the user that represents the contents of
 * a {@link ZipEntry}. We pass in the InputStream ({@link ZipInputStream}) that is closed by
 * {@link #write(OutputStream)} once the entry has been copied.
 *
 */
public class ZipEntryRepresentation extends InputRepresentation {

    /**
     * Constructor.
     *
     * @param zipStream  {@link ZipInputStream} that would need to be closed once this object is destroyed
     * @param entry      {@link ZipEntry} that represents the contents of this handler
     * @param mimeSupport {@link MimeSupport} component
     */
    public ZipEntryRepresentation(final ZipInputStream zipStream, final ZipEntry entry, MimeSupport mimeSupport) {
        // The length is entry.getSize(), which is -1 when the archive does not record the size.
        // The MIME type is guessed from the entry name alone.
        super(zipStream, new MediaType(mimeSupport.guessMimeTypeFromPath(entry.getName())), entry.getSize());
        setAvailable(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.restlet.resource.OutputRepresentation#write(java.io.OutputStream
     * )
     */
    @Override
    public void write(final OutputStream outputStream) throws IOException {
        // The resource leaves the ZipInputStream open and positioned at this entry, and closing it
        // here ends its use. A ZipInputStream reports end of data at the end of the current entry,
        // so only that entry is copied.
        try (InputStream stream = getStream()) {
            IOUtils.copy(stream, outputStream);
        }
    }
}
