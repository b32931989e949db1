package com.telralix.nexus.plugins.configurationbackup;

import javax.inject.Named;

import org.codehaus.plexus.archiver.zip.ZipArchiver;
import org.codehaus.plexus.context.Context;
import org.codehaus.plexus.context.ContextException;

/**
 * Local ZIP archiver.
 */
@Named( "local-zip" )
public class LocalZipArchiver
    extends ZipArchiver
{
    @Override
    public void contextualize( final Context context )
        throws ContextException
    {
        // contextualize with this class's loader as context class loader, then restore the previous one
        final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        // Restoring in finally leaves the calling thread's loader unchanged even when
        // contextualize throws.
        try
        {
            // Makes super.contextualize resolve through the plugin's own class loader instead of
            // the caller's.
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
            super.contextualize( context );
        }
        finally
        {
            Thread.currentThread().setContextClassLoader( tccl );
        }
    }
}
