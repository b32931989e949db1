package com.telralix.nexus.plugins.dependencyreport.rest.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * One artifact of a dependency report, with the dependencies below it (nested for the tree form,
 * flat on the root for the list form).
 */
@XStreamAlias( "dependency" )
public class DependencyResource
{
    private String groupId;

    private String artifactId;

    private String version;

    private String extension;

    private String classifier;

    private String scope;

    private boolean optional;

    /**
     * True when the artifact's descriptor was not found, so its own dependencies are unknown.
     */
    private boolean missingDescriptor;

    private List<DependencyResource> dependencies = new ArrayList<DependencyResource>();

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId( final String groupId )
    {
        this.groupId = groupId;
    }

    public String getArtifactId()
    {
        return artifactId;
    }

    public void setArtifactId( final String artifactId )
    {
        this.artifactId = artifactId;
    }

    public void setVersion( final String version )
    {
        this.version = version;
    }

    public void setExtension( final String extension )
    {
        this.extension = extension;
    }

    public void setClassifier( final String classifier )
    {
        this.classifier = classifier;
    }

    public void setScope( final String scope )
    {
        this.scope = scope;
    }

    public void setOptional( final boolean optional )
    {
        this.optional = optional;
    }

    public void setMissingDescriptor( final boolean missingDescriptor )
    {
        this.missingDescriptor = missingDescriptor;
    }

    public List<DependencyResource> getDependencies()
    {
        return dependencies;
    }

    public void setDependencies( final List<DependencyResource> dependencies )
    {
        this.dependencies = dependencies;
    }
}
