/*
 * Holds one procured artifact's identity (id, type, group and artifact ids), its rule properties
 * and who created and last modified its resolution, and when. It is serializable and exposes its
 * fields only through getters.
 */
package com.telralix.nexus.procurement.persist.model.v1_1_0;

/**
 * One procured artifact (model 1.1.0).
 */
public class CProcuredArtifact
    implements java.io.Serializable
{

    private String id;

    private String type;

    private String groupId;

    private String artifactId;

    /**
     * Starts as an empty list rather than null, so callers can iterate it without a null check.
     */
    private java.util.List<CRuleProperty> ruleProperties = new java.util.ArrayList<CRuleProperty>();

    private String resolutionCreatedBy;

    /**
     * Stays 0 unless a value is assigned, like resolutionModified.
     */
    private long resolutionCreated;

    private String resolutionModifiedBy;

    private long resolutionModified;

    public String getId()
    {
        return this.id;
    }

    public String getType()
    {
        return this.type;
    }

    public String getGroupId()
    {
        return this.groupId;
    }

    public String getArtifactId()
    {
        return this.artifactId;
    }

    public java.util.List<CRuleProperty> getRuleProperties()
    {
        // Returns the internal list itself, so changes made by a caller change this object's rule
        // properties.
        return this.ruleProperties;
    }

    public String getResolutionCreatedBy()
    {
        return this.resolutionCreatedBy;
    }

    public long getResolutionCreated()
    {
        return this.resolutionCreated;
    }

    public String getResolutionModifiedBy()
    {
        return this.resolutionModifiedBy;
    }

    public long getResolutionModified()
    {
        return this.resolutionModified;
    }
}
