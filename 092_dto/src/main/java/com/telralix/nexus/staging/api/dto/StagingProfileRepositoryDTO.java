/*
 * Carries one staging repository row as a flat bean. Each property has a getter that fixes its
 * element name in an empty namespace and a setter that stores the value as given. Names sit beside
 * ids for the profile, the repository, the parent group and the release repository, so a reader
 * can show them without further lookups. Nothing is checked or derived here, so keeping paired
 * fields in step is up to whoever fills the bean.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One staging repository of a profile as the REST lists show it: the profile, the repository and
 * its URI, who deployed into it from where, when it was created and closed, the group it went into
 * and the release repository of the profile. Dates are display text, timestamps milliseconds (-1
 * when unset).
 */
@XmlType(name = "stagingProfileRepository", namespace = "")
public class StagingProfileRepositoryDTO
    implements Serializable
{

    /**
     * profileId, profileName and profileType together describe the owning profile. They are set
     * separately, so nothing keeps them consistent.
     */
    private String profileId;

    private String profileName;

    private String profileType;

    /**
     * repositoryId, repositoryName and repositoryURI describe the staging repository itself. The
     * URI is plain text and is not parsed or checked here.
     */
    private String repositoryId;

    private String repositoryName;

    private String repositoryURI;

    /**
     * type, policy and provider are free text, and this class enforces no allowed values for them.
     */
    private String type;

    private String policy;

    private String provider;

    private String description;

    /**
     * userId, ipAddress and userAgent are stored exactly as set and stay null when never set.
     */
    private String userId;

    private String ipAddress;

    private String userAgent;

    /**
     * Display text only; it is not parsed, so nothing ties it to createdTimestamp.
     */
    private String createdDate;

    /**
     * As a primitive long it defaults to 0 and is always written, while the String properties are
     * left out of the XML when null.
     */
    private long createdTimestamp;

    private String closedDate;

    /**
     * Like createdTimestamp, it reads 0 until a setter stores another value and is always present
     * in the output.
     */
    private long closedTimestamp;

    /**
     * parentGroupId and parentGroupName name the group the repository went into, and both stay
     * null until set.
     */
    private String parentGroupId;

    private String parentGroupName;

    /**
     * releaseRepositoryId and releaseRepositoryName refer to the profile's release repository and
     * are filled independently of the other fields.
     */
    private String releaseRepositoryId;

    private String releaseRepositoryName;

    /**
     * The element name comes from this annotation, so renaming the field or getter leaves the XML
     * unchanged, but changing the name string breaks existing readers.
     */
    @XmlElement(name = "profileId", namespace = "")
    public String getProfileId()
    {
        return profileId;
    }

    public void setProfileId( String profileId )
    {
        this.profileId = profileId;
    }

    @XmlElement(name = "profileName", namespace = "")
    public String getProfileName()
    {
        return profileName;
    }

    public void setProfileName( String profileName )
    {
        this.profileName = profileName;
    }

    @XmlElement(name = "profileType", namespace = "")
    public String getProfileType()
    {
        return profileType;
    }

    public void setProfileType( String profileType )
    {
        this.profileType = profileType;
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

    @XmlElement(name = "repositoryName", namespace = "")
    public String getRepositoryName()
    {
        return repositoryName;
    }

    public void setRepositoryName( String repositoryName )
    {
        this.repositoryName = repositoryName;
    }

    @XmlElement(name = "repositoryURI", namespace = "")
    public String getRepositoryURI()
    {
        return repositoryURI;
    }

    public void setRepositoryURI( String repositoryURI )
    {
        this.repositoryURI = repositoryURI;
    }

    @XmlElement(name = "type", namespace = "")
    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    @XmlElement(name = "policy", namespace = "")
    public String getPolicy()
    {
        return policy;
    }

    public void setPolicy( String policy )
    {
        this.policy = policy;
    }

    @XmlElement(name = "provider", namespace = "")
    public String getProvider()
    {
        return provider;
    }

    public void setProvider( String provider )
    {
        this.provider = provider;
    }

    @XmlElement(name = "description", namespace = "")
    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    @XmlElement(name = "userId", namespace = "")
    public String getUserId()
    {
        return userId;
    }

    public void setUserId( String userId )
    {
        this.userId = userId;
    }

    @XmlElement(name = "ipAddress", namespace = "")
    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress( String ipAddress )
    {
        this.ipAddress = ipAddress;
    }

    @XmlElement(name = "userAgent", namespace = "")
    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent( String userAgent )
    {
        this.userAgent = userAgent;
    }

    @XmlElement(name = "createdDate", namespace = "")
    public String getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate( String createdDate )
    {
        this.createdDate = createdDate;
    }

    @XmlElement(name = "createdTimestamp", namespace = "")
    public long getCreatedTimestamp()
    {
        return createdTimestamp;
    }

    /**
     * Stores the value with no range check, so negative values are kept as given.
     */
    public void setCreatedTimestamp( long createdTimestamp )
    {
        this.createdTimestamp = createdTimestamp;
    }

    @XmlElement(name = "closedDate", namespace = "")
    public String getClosedDate()
    {
        return closedDate;
    }

    public void setClosedDate( String closedDate )
    {
        this.closedDate = closedDate;
    }

    @XmlElement(name = "closedTimestamp", namespace = "")
    public long getClosedTimestamp()
    {
        return closedTimestamp;
    }

    public void setClosedTimestamp( long closedTimestamp )
    {
        this.closedTimestamp = closedTimestamp;
    }

    @XmlElement(name = "parentGroupId", namespace = "")
    public String getParentGroupId()
    {
        return parentGroupId;
    }

    public void setParentGroupId( String parentGroupId )
    {
        this.parentGroupId = parentGroupId;
    }

    @XmlElement(name = "parentGroupName", namespace = "")
    public String getParentGroupName()
    {
        return parentGroupName;
    }

    public void setParentGroupName( String parentGroupName )
    {
        this.parentGroupName = parentGroupName;
    }

    @XmlElement(name = "releaseRepositoryId", namespace = "")
    public String getReleaseRepositoryId()
    {
        return releaseRepositoryId;
    }

    public void setReleaseRepositoryId( String releaseRepositoryId )
    {
        this.releaseRepositoryId = releaseRepositoryId;
    }

    @XmlElement(name = "releaseRepositoryName", namespace = "")
    public String getReleaseRepositoryName()
    {
        return releaseRepositoryName;
    }

    public void setReleaseRepositoryName( String releaseRepositoryName )
    {
        this.releaseRepositoryName = releaseRepositoryName;
    }

}
