package com.telralix.nexus.staging;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An uploaded bundle jar holding a POM and the artifacts to stage beside it.
 */
public interface StagingBundle
{
    List<String> listEntryNames();

    /**
     * Where the entry goes in a Maven repository.
     */
    String getMavenPath( String entryName )
        throws StagingBundleException;

    InputStream getInputStream( String entryName )
        throws StagingBundleException, IOException;

    /**
     * Releases the bundle jar; its entries cannot be read afterwards.
     */
    void close()
        throws IOException;
}
