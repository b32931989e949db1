/*
 * Wraps an uploaded bundle archive that is copied to a temporary jar opened with delete-on-close.
 * The constructor reads the bundle's POM to get groupId, artifactId and version, then builds from
 * them a repository path prefix and the canonical POM file name. Callers list entries, map each
 * one to a Maven path, read its stream, and finally call close, which also removes the temporary
 * copy. Entries keep their archive names under the prefix, while POM entries and their checksum
 * siblings are renamed to artifactId-version.pom.
 */
package com.telralix.nexus.staging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.fileupload.FileItem;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.ReaderFactory;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Staging bundle backed by a JAR file copied into a temporary directory.
 */
public class DefaultStagingBundle
    implements StagingBundle
{

    private JarFile bundleJar;

    /**
     * Repository directory prefix with leading and trailing slashes, for example
     * "/org/example/lib/1.0/" for groupId org.example, artifactId lib and version 1.0.
     */
    private String pathBase;

    private String groupId;

    private String artifactId;

    private String version;

    /**
     * Canonical POM name such as "lib-1.0.pom". It is set only after pathBase, because it needs
     * artifactId and version.
     */
    private String pomName;

    private static final String POM_ENTRY_NAME = "pom.xml";

    /**
     * Matched with endsWith, so a manifest at any depth is hidden from listEntryNames.
     */
    private static final String[] EXCLUSIONS = { "META-INF/MANIFEST.MF" };

    public DefaultStagingBundle( FileItem fileItem, File tempDir )
        throws IOException, StagingBundleException
    {
        // buildBasePath must run before buildPomName, because the POM name is built from the
        // artifactId and version that buildBasePath sets. On any failure the jar is closed, which
        // also deletes the temp file, before the exception is rethrown.
        buildBundleJar( fileItem, tempDir );
        try
        {
            buildBasePath();
            buildPomName();
        }
        catch ( Exception e )
        {
            bundleJar.close();
            throw e;
        }
    }

    public List<String> listEntryNames()
    {
        List<String> result = new ArrayList<String>();
        Enumeration<JarEntry> entries = bundleJar.entries();
        while ( entries.hasMoreElements() )
        {
            ZipEntry entry = entries.nextElement();
            // Directories are skipped, so only file entries are ever mapped to Maven paths.
            if ( entry.isDirectory() || isExcluded( entry.getName() ) )
            {
                continue;
            }

            result.add( entry.getName() );
        }
        return result;
    }

    public String getMavenPath( String entryName )
        throws StagingBundleException
    {
        // Non-POM entries keep their archive name under pathBase; "lib-1.0.jar" becomes
        // "/org/example/lib/1.0/lib-1.0.jar". An unknown name makes getEntry throw.
        if ( isEntryNameAPom( entryName ) )
        {
            return buildPomPath( entryName );
        }
        else
        {
            return pathBase + getEntry( entryName ).getName();
        }
    }

    public InputStream getInputStream( String entryName )
        throws StagingBundleException,
            IOException
    {
        return bundleJar.getInputStream( getEntry( entryName ) );
    }

    public void close()
        throws IOException
    {
        bundleJar.close();
    }

    private boolean isEntryNameAPom( String entryName )
    {
        // This is a prefix test, so checksum files such as "pom.xml.sha1" are also treated as POMs
        // and renamed.
        if ( entryName.startsWith( POM_ENTRY_NAME ) || entryName.startsWith( pomName ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * With pomName "lib-1.0.pom": "pom.xml" maps to pathBase + "lib-1.0.pom", and "pom.xml.md5"
     * maps to pathBase + "lib-1.0.pom.md5". If neither prefix matches, the result is null;
     * getMavenPath only calls this after isEntryNameAPom has passed.
     */
    private String buildPomPath( String entryName )
    {
        String pomPath = null;
        if ( entryName.equals( POM_ENTRY_NAME ) || entryName.equals( pomName ) )
        {
            // write pom with correctly prefixed 'pom.xml' or 'bundle-version.pom' name
            pomPath = pathBase + pomName;
        }
        else if ( entryName.startsWith( POM_ENTRY_NAME ) )
        {
            // pom which may have checksums attached
            pomPath = pathBase + pomName + entryName.substring( POM_ENTRY_NAME.length() );
        }
        else if ( entryName.startsWith( pomName ) )
        {
            pomPath = pathBase + pomName + entryName.substring( pomName.length() );
        }
        return pomPath;
    }

    private boolean isExcluded( String entryName )
    {
        for ( String exclusion : EXCLUSIONS )
        {
            if ( entryName.endsWith( exclusion ) )
            {
                return true;
            }
        }

        return false;
    }

    private ZipEntry getEntry( String entryName )
        throws StagingBundleException
    {
        ZipEntry entry = bundleJar.getEntry( entryName );
        if ( entry == null )
        {
            throw new StagingBundleException( "No '" + entryName + "' found in bundle." );
        }
        return entry;
    }

    private void buildBundleJar( FileItem fileItem, File tempDir )
        throws IOException, StagingBundleException
    {
        // Separators are stripped from the name first. The canonical-parent check then rejects any
        // name that would still resolve outside tempDir, for example "..".
        File tempJar = new File( tempDir, getFileItemName( fileItem ) );
        if ( !tempJar.getCanonicalFile().getParentFile().equals( tempDir.getCanonicalFile() ) )
        {
            throw new StagingBundleException( "Invalid bundle file name '" + fileItem.getName() + "'." );
        }
        // A leftover file with the same name is removed, so the copy starts from an empty file.
        if ( tempJar.exists() )
        {
            tempJar.delete();
        }
        tempJar.createNewFile();
        InputStream input = fileItem.getInputStream();
        OutputStream output = new FileOutputStream( tempJar );
        try
        {
            IOUtil.copy( input, output );
        }
        finally
        {
            IOUtil.close( input );
            IOUtil.close( output );
        }

        // The temp copy is deleted by the time the jar is closed.
        bundleJar = new JarFile( tempJar, true, ZipFile.OPEN_READ | ZipFile.OPEN_DELETE );
    }

    /**
     * remove any separator in the path from fileItem.getName()
     */
    private String getFileItemName( FileItem fileItem )
    {
        String originName = fileItem.getName();
        int index = Math.max( originName.lastIndexOf( '/' ), originName.lastIndexOf( '\\' ) );
        index = Math.max( index, originName.lastIndexOf( System.getProperty( "file.separator" ) ) );
        if ( index >= 0 )
        {
            return originName.substring( index + 1 );
        }
        else
        {
            return originName;
        }
    }

    private void buildBasePath()
        throws IOException, StagingBundleException
    {
        ZipEntry pomEntry = findPomEntry();

        Reader reader = null;
        Model model = null;
        try
        {
            // findPomEntry throws when there is no POM, so pomEntry is non-null here.
            reader = ReaderFactory.newXmlReader( bundleJar.getInputStream( pomEntry ) );
            MavenXpp3Reader pomReader = new MavenXpp3Reader();
            model = pomReader.read( reader );
        }
        catch ( XmlPullParserException e )
        {
            throw new StagingBundleException( "Failed to parse POM file.", e );
        }
        finally
        {
            IOUtil.close( reader );
        }

        // A missing groupId or version is tolerated only when a parent exists to supply it.
        // artifactId has no parent fallback.
        if ( ( model.getGroupId() == null || model.getVersion() == null ) && model.getParent() == null )
        {
            throw new StagingBundleException( "POM file has no groupId or version and no parent." );
        }
        groupId = model.getGroupId() == null ? model.getParent().getGroupId() : model.getGroupId();
        artifactId = model.getArtifactId();
        version = model.getVersion() == null ? model.getParent().getVersion() : model.getVersion();

        StringBuffer path = new StringBuffer( "/" );
        // Dots become directory separators, so "org.example" turns into "org/example".
        path.append( groupId.replaceAll( "\\.", "/" ) );
        path.append( "/" );
        path.append( artifactId );
        path.append( "/" );
        path.append( version );
        path.append( "/" );

        pathBase = path.toString();
    }

    /**
     * pom.xml at the root takes precedence. Otherwise the first entry ending in ".pom", in the
     * jar's own enumeration order, is used.
     */
    private ZipEntry findPomEntry()
        throws StagingBundleException
    {
        // first check if there's a pom.xml in root
        ZipEntry pomEntry = bundleJar.getEntry( POM_ENTRY_NAME );
        if ( pomEntry != null )
        {
            return pomEntry;
        }
        Enumeration<JarEntry> entries = bundleJar.entries();
        while ( entries.hasMoreElements() )
        {
            JarEntry entry = entries.nextElement();
            if ( entry.getName().endsWith( ".pom" ) )
            {
                // there is some *.pom file
                return entry;
            }
        }
        // no pom.xml and no *.pom file found in jar
        throw new StagingBundleException( "No pom.xml or *.pom file found in bundle." );
    }

    private void buildPomName()
    {
        pomName = artifactId + "-" + version + ".pom";
    }
}
