/*
 * Holds one model 1.1.0 repository record: three identifying strings and a list of artifacts. The
 * artifact list starts empty, and getProcuredArtifacts returns that same list, not a copy, so
 * callers fill it through the getter.
 */
package com.telralix.nexus.procurement.persist.model.v1_1_0;

/**
 * One procured repository with its artifacts (model 1.1.0).
 */
public class CProcuredRepository
    implements java.io.Serializable
{

    private String repositoryId;

    private String targetClassId;

    private String targetId;

    private java.util.List<CProcuredArtifact> procuredArtifacts = new java.util.ArrayList<CProcuredArtifact>();

    public String getRepositoryId()
    {
        return this.repositoryId;
    }

    public String getTargetClassId()
    {
        return this.targetClassId;
    }

    public String getTargetId()
    {
        return this.targetId;
    }

    public java.util.List<CProcuredArtifact> getProcuredArtifacts()
    {
        return this.procuredArtifacts;
    }
}
