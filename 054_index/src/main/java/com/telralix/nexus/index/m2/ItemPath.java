package com.telralix.nexus.index.m2;

import java.io.File;

import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * An item of a Maven repository being indexed: its path, its file in local storage and the
 * coordinates the path stands for.
 */
public class ItemPath
{
    /** Custom metadata of artifacts is kept under this folder, at the artifact's own path. */
    public static final String CUSTOM_METADATA_ROOT = "/.meta/";

    private final MavenRepository m_repository;

    private final File m_file;

    private final String m_path;

    private final Gav m_gav;

    public ItemPath( MavenRepository repository, File localStorageRoot, String path )
    {
        assert repository != null : "Repository must be specified (cannot be null)";
        assert path != null : "Path must be specified (cannot be null)";
        m_repository = repository;
        m_path = path;
        m_file = localStorageRoot == null ? null : new File( localStorageRoot, path );
        String gavPath = isPathOfCustomMetadata() ? path.substring( CUSTOM_METADATA_ROOT.length() - 1 ) : path;
        m_gav = repository.getGavCalculator().pathToGav( gavPath );
    }

    public MavenRepository repository()
    {
        return m_repository;
    }

    /**
     * Null when the repository has no local storage on disk.
     */
    public File file()
    {
        return m_file;
    }

    public String path()
    {
        return m_path;
    }

    /**
     * Null when the path is no artifact of the repository's layout.
     */
    public Gav gav()
    {
        return m_gav;
    }

    public boolean isPathOfCustomMetadata()
    {
        return m_path.startsWith( CUSTOM_METADATA_ROOT );
    }

    @Override
    public String toString()
    {
        return m_repository.getId() + ":" + m_path;
    }
}
