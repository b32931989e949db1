package com.telralix.nexus.index.m2.internal;

import com.telralix.index.api.model.Resource;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.maven.MavenModelBuilder;
import com.telralix.index.maven.builder.ArtifactBuilder;
import com.telralix.index.maven.model.ArtifactId;
import com.telralix.index.maven.model.Extension;
import com.telralix.index.maven.model.GroupId;
import com.telralix.index.maven.model.RepositoryId;
import com.telralix.index.maven.model.Version;
import com.telralix.nexus.index.m2.ItemPath;

import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * Nexus supporting maven model builder - thus extending the base one and providing some additional overloading methods
 * for building resources and artifacts based on nexus analogues (such as {@link Gav}, {@link ItemPath} and so on).
 * 
 */
public class NexusMavenModelBuilder extends MavenModelBuilder
{

    /**
     * Do not instantiate.
     */
    private NexusMavenModelBuilder()
    {
        // do not instantiate
    }
    
    /**
     * Requires a parsed path that has a GAV. The asserts only check this when assertions are
     * enabled.
     */
    public static ArtifactBuilder artifact( final ItemPath path )
    {
        assert path != null : "Parsed artifact item path must be specified (cannot be null)";
        Gav gav = path.gav();
        assert gav != null : "Parsed artifact GAV must be specified (cannot be null)";
        
        // The actual (possibly timestamped) version and the base version are passed, so each
        // timestamped build of a snapshot maps to its own artifact. No classifier is passed.
        return artifact( RepositoryId.repositoryId(path.repository().getId()),
                GroupId.groupId( gav.getGroupId() ),
                ArtifactId.artifactId( gav.getArtifactId() ),
                Version.version( gav.getVersion() ),
                Version.version( gav.getBaseVersion() ),
                Extension.extension( gav.getExtension() ));
    }
    
    public static Resource context( final ItemPath path )
    {
        assert path != null : "Parsed artifact item path must be specified (cannot be null)";
        // The context is the item path in the "urn:nexus/path#" namespace, for example
        // "/org/a/1.0/a.jar".
        return ModelBuilder.resource( "urn:nexus/path#", path.path() );
    }

}
