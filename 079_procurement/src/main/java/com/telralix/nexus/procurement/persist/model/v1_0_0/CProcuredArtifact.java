/*
 * Holds one artifact's approval record: its groupId, artifactId and version, a resolution string,
 * and who created and last changed that resolution and when. It is a serializable bean filled
 * through setters. NexusProcurementXpp3Writer writes each non-null string and each nonzero
 * timestamp as a child element.
 */
package com.telralix.nexus.procurement.persist.model.v1_0_0;

import java.io.Serializable;

public class CProcuredArtifact
    implements Serializable
{
    private String id;

    private String resolution;

    private String groupId;

    private String artifactId;

    private String version;

    private String resolutionUserId;

    private String resolutionCreatedBy;

    /**
     * Both timestamps start at 0, which NexusProcurementXpp3Writer treats as unset and leaves out
     * of the XML, so a stored value of 0 is never written.
     */
    private long resolutionCreated = 0;

    private String resolutionModifiedBy;

    private long resolutionModified = 0;

    /**
     * These are the named values for the resolution field, but setResolution does not check
     * against them, so any string or null is stored and written as given.
     */
    public static final String RESOLUTION_APPROVED = "approved";

    public static final String RESOLUTION_DISAPPROVED = "disapproved";

    public CProcuredArtifact()
    {
    }

    public String getArtifactId()
    {
        return artifactId;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public String getId()
    {
        return id;
    }

    public String getResolution()
    {
        return resolution;
    }

    public long getResolutionCreated()
    {
        return resolutionCreated;
    }

    public String getResolutionCreatedBy()
    {
        return resolutionCreatedBy;
    }

    public long getResolutionModified()
    {
        return resolutionModified;
    }

    public String getResolutionModifiedBy()
    {
        return resolutionModifiedBy;
    }

    public String getResolutionUserId()
    {
        return resolutionUserId;
    }

    public String getVersion()
    {
        return version;
    }

    public void setArtifactId( String artifactId )
    {
        this.artifactId = artifactId;
    }

    public void setGroupId( String groupId )
    {
        this.groupId = groupId;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public void setResolution( String resolution )
    {
        this.resolution = resolution;
    }

    public void setResolutionCreated( long resolutionCreated )
    {
        this.resolutionCreated = resolutionCreated;
    }

    public void setResolutionCreatedBy( String resolutionCreatedBy )
    {
        this.resolutionCreatedBy = resolutionCreatedBy;
    }

    public void setResolutionModified( long resolutionModified )
    {
        this.resolutionModified = resolutionModified;
    }

    public void setResolutionModifiedBy( String resolutionModifiedBy )
    {
        this.resolutionModifiedBy = resolutionModifiedBy;
    }

    public void setResolutionUserId( String resolutionUserId )
    {
        this.resolutionUserId = resolutionUserId;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }
}
