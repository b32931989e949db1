package com.telralix.nexus.index.m2;

import org.sonatype.nexus.proxy.maven.MavenRepository;

/**
 * Two entry points: reindex rebuilds index and metadata from scratch, while incrementalReindex
 * rebuilds only the index.
 */
public interface M2ReindexService
{

    /**
     * Full (re)creation of underlying index and metadata.
     * 
     * @param repository
     * @throws M2ReindexServiceException
     */
    void reindex( MavenRepository repository )
        throws M2ReindexServiceException;

    /**
     * Rebuilds the underlying index.
     * 
     * @param repository
     * @throws M2ReindexServiceException
     */
    void incrementalReindex( MavenRepository repository )
        throws M2ReindexServiceException;

}
