/*
 * Serves GET requests for paths inside a ZIP-format archive stored in a repository. The URI names
 * the archive and an inner path, separated by "/!/". parsePathFromUri keeps the part before the
 * separator, and renderItem reads the part after it through getEntryPath. renderItem first checks
 * the licence, then follows link items and scans the archive once. It either builds a directory
 * listing, which reopens the file, or hands the still-open stream to a ZipEntryRepresentation.
 */
package com.telralix.nexus.plugins.archive_browser.rest;

import com.telralix.nexus.plugins.archive_browser.ArchiveFileEntry;
import com.telralix.nexus.plugins.archive_browser.ArchiveFileHandler;
import com.telralix.nexus.plugins.archive_browser.ZipEntryRepresentation;
import com.telralix.nexus.plugins.archive_browser.license.ArchiveBrowserFeature;
import com.telralix.nexus.plugins.archive_browser.rest.dto.ArchiveBrowserTreeNodeDTO;
import com.telralix.nexus.plugins.archive_browser.rest.dto.ArchiveBrowserTreeViewResponseDTO;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.util.IOUtil;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.mime.MimeUtil;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.StorageException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.item.StorageLinkItem;
import org.sonatype.nexus.rest.AbstractResourceStoreContentPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Named( "ArchiveBrowserPlexusResource" )
@Produces( { "application/xml", "application/json", "*/*" } )
@Path( "/repositories/{repositoryId}/archive/" )
public class ArchiveBrowserPlexusResource
    extends AbstractResourceStoreContentPlexusResource
    implements PlexusResource
{

    /**
     * The resource URI of archive browser.
     */
    public static final String RESOURCE_URI = "/repositories/{repositoryId}/archive/";
    // For "/com/x/lib.jar/!/META-INF/MANIFEST.MF", the archive path is "/com/x/lib.jar" and the
    // inner path is "META-INF/MANIFEST.MF". Only the first occurrence is used as the split point.
    private static final String ENTRY_PATH_DELIMITER = "/!/";
    private final Logger logger = LoggerFactory.getLogger( getClass() );

    @Inject
    private ArchiveFileHandler archiveFileHandler;

    @Inject
    private MimeUtil mimeUtil;
    
    @Inject
    private ProductLicenseManager licenseManager;
    
    // Resolved by the same hint under which ArchiveBrowserFeature registers itself.
    @Inject
    @Named( ArchiveBrowserFeature.ID )
    private Feature feature;

    @Override
    public Object getPayloadInstance()
    {
        return null;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Covers archive paths in every repository and requires basic authentication, the
        // nexus:archivefiles permission and the archivePerms filter.
        return new PathProtectionDescriptor(
                                             "/repositories/*/archive/**",
                                             "authcBasic,perms[nexus:archivefiles],archivePerms" );
    }

    @Override
    public void configureXStream( XStream xstream )
    {
        super.configureXStream( xstream );
        xstream.processAnnotations( ArchiveBrowserTreeViewResponseDTO.class );
    }

    @Override
    protected String parsePathFromUri( String parsedPath )
    {
        parsedPath = super.parsePathFromUri( parsedPath );

        // Without the separator the path is returned unchanged, so a plain archive URL resolves to
        // the archive itself.
        if ( parsedPath.contains( ENTRY_PATH_DELIMITER ) )
        {
            parsedPath = parsedPath.substring( 0, parsedPath.indexOf( ENTRY_PATH_DELIMITER ) );
        }

        return parsedPath;
    }

    @Override
    public String getResourceUri()
    {
        return RESOURCE_URI;
    }

    // Carries only the JAX-RS and Enunciate annotations that describe the GET endpoint; it does no
    // work and returns null.
    @GET
    @ResourceMethodSignature( pathParams = { @PathParam( "repositoryId" ) }, output = OutputStream.class )
    public Object dummyRestMethod( String repositoryId )
    {
        return null;
    }

    @Override
    protected Object renderItem( Context context, Request request, Response response, Variant variant,
                                 ResourceStore store, StorageItem item )
        throws IOException, AccessDeniedException, NoSuchResourceStoreException, IllegalOperationException,
        ItemNotFoundException, StorageException, ResourceException
    {
        try {
            // Runs before any item handling, so an invalid licence yields 402 even for links and
            // non-file items.
            licenseManager.verifyLicenseAndFeature(feature);
        }
        catch (LicensingException e) {
            throw new ResourceException(Status.CLIENT_ERROR_PAYMENT_REQUIRED, "Invalid license.", e);
        }

        ZipInputStream zis = null;
        boolean streamInUse = false;

        // A link is dereferenced and rendered again by recursion, so a chain of links is followed
        // until a non-link item is reached. Any exception from the dereference or from the
        // recursive call goes to handleException, and null is returned.
        if ( StorageLinkItem.class.isAssignableFrom( item.getClass() ) )
        {
            try
            {
                item = getNexus().dereferenceLinkItem( (StorageLinkItem) item );

                return renderItem( context, request, response, variant, store, item );
            }
            catch ( Exception e )
            {
                handleException( request, response, e );
                return null;
            }

        }
        else if ( !StorageFileItem.class.isInstance( item ) )
        {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST,
                                         "Item is not a file, or could not be found." );
        }

        logger.debug( "Browsing Archive: " + item.getResourceStoreRequest().getRequestPath() );

        StorageFileItem sfi = (StorageFileItem) item;

        // getEntryPath returns null when the remaining part of the URI has no "/!/".
        String archiveInnerPath = getEntryPath( request.getResourceRef().getRemainingPart() );

        logger.debug( "archive inner path: " + archiveInnerPath );

        // A null or empty inner path, as in "lib.jar/!/", lists the archive root, which
        // buildDirectoryListing handles when its path is null.
        if ( archiveInnerPath == null || archiveInnerPath.equals( "" ) )
        {
            return buildDirectoryListing( null, sfi );
        }

        ZipEntry zipEntry = null;

        try
        {
            // Scan the archive entries for a directory or file matching the inner path.
            zis = new ZipInputStream( sfi.getInputStream() );
            while ( ( zipEntry = zis.getNextEntry() ) != null )
            {
                // Normalizes to a trailing slash, so "a/b" becomes "a/b/". startsWith() also matches
                // names below it such as "a/b/c".
                String entryPathEquivalent = archiveInnerPath.endsWith( "/" ) ? archiveInnerPath : archiveInnerPath
                    + "/";

                // The prefix test also matches directories that have no entry of their own. For
                // example, inner path "a/b" with only the entry "a/b/c.txt" still produces a
                // listing for "a/b/". Because this test comes before the exact-name file test, it
                // decides for the first entry that satisfies it.
                if ( ( zipEntry.getName().equals( archiveInnerPath ) && zipEntry.isDirectory() )
                    || zipEntry.getName().startsWith( entryPathEquivalent ) )
                {
                    logger.debug( "Found match to archive inner path: " + zipEntry.getName() );
                    // The scan stream is closed and nulled here, so the finally block does not
                    // close it again; buildDirectoryListing opens a fresh stream.
                    IOUtil.close( zis );
                    zis = null;
                    return buildDirectoryListing( entryPathEquivalent, sfi );
                }
                else if ( zipEntry.getName().equals( archiveInnerPath ) )
                {
                    // The stream now sits at this entry's data. Setting streamInUse keeps the
                    // finally block from closing it, and the representation closes it after
                    // writing.
                    streamInUse = true;
                    return new ZipEntryRepresentation( zis, zipEntry, mimeUtil );
                }
            }

        }
        finally
        {
            if ( !streamInUse )
            {
                IOUtil.close( zis );
            }
        }

        // This means the requested path isn't in the archive found in the URI.
        throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Could not find request in archive file" );
    }

    // A null path gives the archive file's name. Otherwise one trailing slash is dropped and the
    // last segment is returned, so "a/b/" becomes "a/b" and then "b".
    private String getNameFromPath( String path, StorageFileItem sfi )
    {
        if ( path == null )
        {
            return sfi.getName();
        }

        String parseString = new String( path );

        if ( parseString.endsWith( "/" ) )
        {
            parseString = parseString.substring( 0, parseString.length() - 1 );
        }

        return parseString.substring( parseString.lastIndexOf( "/" ) + 1 );
    }

    // Builds a one-level tree. The root node is named by getNameFromPath and has path "/" for the
    // archive root. Its children come from archiveFileHandler reading a new stream over the whole
    // file, and each child is a leaf when its entry is not a directory.
    private ArchiveBrowserTreeViewResponseDTO buildDirectoryListing( String path, StorageFileItem sfi )
        throws IOException
    {
        logger.debug( "Building directory listing" );

        ZipInputStream zis = null;
        ArchiveBrowserTreeViewResponseDTO result = new ArchiveBrowserTreeViewResponseDTO();
        ArchiveBrowserTreeNodeDTO root = new ArchiveBrowserTreeNodeDTO();

        root.setLeaf( false );
        root.setNodeName( getNameFromPath( path, sfi ) );
        root.setPath( path == null ? "/" : path );

        result.setData( root );

        try
        {
            zis = new ZipInputStream( sfi.getInputStream() );

            List<ArchiveFileEntry> entries = archiveFileHandler.buildDirectoryListing( path, zis );

            for ( ArchiveFileEntry entry : entries )
            {
                logger.debug( "Adding child to root: " + entry.toString() );
                ArchiveBrowserTreeNodeDTO currentChild = new ArchiveBrowserTreeNodeDTO();
                currentChild.setNodeName( entry.getName() );
                currentChild.setPath( entry.getPath() );
                currentChild.setLeaf( !entry.isDirectory() );

                root.addChild( currentChild );
            }
        }
        finally
        {
            // Closed in every case, including when archiveFileHandler throws.
            IOUtil.close( zis );
        }

        return result;
    }

    // The path must be non-null. For "lib.jar/!/a/b.txt?x=1" this returns "a/b.txt": text after
    // the first "/!/" up to the first "?". Without the separator it returns null.
    private String getEntryPath( String path )
    {
        logger.debug( "looking for " + ENTRY_PATH_DELIMITER + " in: " + path );
        if ( path.contains( ENTRY_PATH_DELIMITER ) )
        {
            String entityPath = path.substring( path.indexOf( ENTRY_PATH_DELIMITER ) + ENTRY_PATH_DELIMITER.length() );
            if ( entityPath.contains( "?" ) )
            {
                entityPath = entityPath.substring( 0, entityPath.indexOf( "?" ) );
            }
            return entityPath;
        }

        return null;
    }

    @Override
    protected ResourceStore getResourceStore( Request request )
        throws NoSuchResourceStoreException, ResourceException
    {
        // The id comes from the {repositoryId} attribute of the URI template.
        String repoId = request.getAttributes().get( "repositoryId" ).toString();

        return getUnprotectedRepositoryRegistry().getRepository( repoId );

    }

}
