/*
 * An artifact coordinate extended with the ids of the staging profile and repository it was staged
 * into. The copy constructor takes over the base coordinate fields, and the two staging ids are
 * set separately.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.ArtifactCoordinate;

/**
 * The coordinate of an uploaded artifact together with the staging profile and repository it was
 * staged into.
 */
@XmlType(name = "stagingArtifactCoordinate", namespace = "")
@XmlRootElement(name = "stagingArtifactCoordinate", namespace = "")
public class StagingArtifactCoordinate
    extends ArtifactCoordinate
    implements Serializable
{

    private String profileId;

    private String repositoryId;

    /**
     * A no-argument constructor is needed so JAXB can create the object before filling it from
     * XML.
     */
    public StagingArtifactCoordinate()
    {
    }

    /**
     * Copies the six base fields one by one, and profileId and repositoryId stay null until set. A
     * null coordinate throws NullPointerException on the first getter.
     */
    public StagingArtifactCoordinate( ArtifactCoordinate coordinate )
    {
        setGroupId( coordinate.getGroupId() );
        setArtifactId( coordinate.getArtifactId() );
        setVersion( coordinate.getVersion() );
        setClassifier( coordinate.getClassifier() );
        setPackaging( coordinate.getPackaging() );
        setExtension( coordinate.getExtension() );
    }

    @XmlElement(name = "profileId", namespace = "")
    public String getProfileId()
    {
        return profileId;
    }

    public void setProfileId( String profileId )
    {
        this.profileId = profileId;
    }

    @XmlElement(name = "repositoryId", namespace = "")
    public String getRepositoryId()
    {
        return repositoryId;
    }

    public void setRepositoryId( String repositoryId )
    {
        this.repositoryId = repositoryId;
    }

}
