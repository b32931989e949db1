/*
 * Exposes a single entry of an open ZipInputStream as a Restlet representation, so the entry's
 * bytes can be written to a response. The media type comes from MimeUtil using the entry name, and
 * the size comes from the entry header.
 */
package com.telralix.nexus.plugins.archive_browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.plexus.util.IOUtil;
import org.restlet.data.MediaType;
import org.restlet.resource.InputRepresentation;
import org.sonatype.nexus.mime.MimeUtil;

public class ZipEntryRepresentation
    extends InputRepresentation
{

    public ZipEntryRepresentation( ZipInputStream zis, ZipEntry zipEntry, MimeUtil mimeUtil )
    {
        // ZipEntry.getSize() returns -1 when the header does not record the size, so the
        // representation's size can be unknown.
        super( zis, new MediaType( mimeUtil.getMimeType( zipEntry.getName() ) ), zipEntry.getSize() );
        setAvailable( true );

    }

    @Override
    public void write( OutputStream outputStream )
        throws IOException
    {
        InputStream is = null;
        try
        {
            is = getStream();
            // Reading a ZipInputStream stops at the end of the current entry, so only this entry's
            // bytes are copied.
            IOUtil.copy( is, outputStream );
        }
        finally
        {
            IOUtil.close( is );
        }
    }

}
