/*
 * The collector reports each missing descriptor through artifactDescriptorMissing, which stores a
 * key for that artifact. The report later asks isMissingDescriptor for each node's artifact. Both
 * sides build the key with key(), so artifacts match by equal coordinates, not by object identity.
 */
package com.telralix.nexus.plugins.dependencyreport.rest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.aether.RepositoryEvent;
import org.sonatype.aether.RepositoryListener;
import org.sonatype.aether.artifact.Artifact;

/**
 * Records the artifacts whose descriptor (POM) was not found during one dependency collection,
 * by coordinates.
 */
public class MissingDependenciesRepositoryListener
    implements RepositoryListener
{
    /**
     * A concurrent set accepts adds from several threads at once, and a repeated artifact
     * collapses into one key.
     */
    private final Set<String> missingDescriptors = ConcurrentHashMap.newKeySet();

    @Override
    public void artifactDescriptorMissing( final RepositoryEvent event )
    {
        missingDescriptors.add( key( event.getArtifact() ) );
    }

    public boolean isMissingDescriptor( final Artifact artifact )
    {
        return missingDescriptors.contains( key( artifact ) );
    }

    private static String key( final Artifact artifact )
    {
        // An empty classifier leaves two colons together, as in "g:a:jar::1.0", and a null part
        // becomes the text "null".
        return artifact.getGroupId() + ':' + artifact.getArtifactId() + ':' + artifact.getExtension() + ':'
            + artifact.getClassifier() + ':' + artifact.getVersion();
    }
}
