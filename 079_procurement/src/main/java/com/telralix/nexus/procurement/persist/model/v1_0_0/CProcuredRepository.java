/*
 * Collects the procured artifacts that belong to one repository, with a target class id and a
 * target id. The artifact list is created lazily on first access, so addProcuredArtifact and
 * removeProcuredArtifact work on a new instance with no other setup.
 */
package com.telralix.nexus.procurement.persist.model.v1_0_0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CProcuredRepository
    implements Serializable
{
    private String repositoryId;

    private String targetClassId;

    private String targetId;

    private List<CProcuredArtifact> procuredArtifacts;

    /**
     * These are the named target class values, but setTargetClassId accepts any string without
     * checking.
     */
    public static final String TARGET_CLASS_GROUPS = "groups";

    public static final String TARGET_CLASS_REPOSITORIES = "repositories";

    public CProcuredRepository()
    {
    }

    public void addProcuredArtifact( CProcuredArtifact procuredArtifact )
    {
        getProcuredArtifacts().add( procuredArtifact );
    }

    /**
     * Never returns null: a missing list, including one cleared through
     * setProcuredArtifacts(null), is replaced here by a new empty ArrayList. The live list is
     * returned, so changes made through it change this object.
     */
    public List<CProcuredArtifact> getProcuredArtifacts()
    {
        if ( procuredArtifacts == null )
        {
            procuredArtifacts = new ArrayList<CProcuredArtifact>();
        }

        return procuredArtifacts;
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }

    public String getTargetClassId()
    {
        return targetClassId;
    }

    public String getTargetId()
    {
        return targetId;
    }

    /**
     * List.remove matches by equals, which CProcuredArtifact does not override, so only the same
     * instance is removed, and only its first occurrence.
     */
    public void removeProcuredArtifact( CProcuredArtifact procuredArtifact )
    {
        getProcuredArtifacts().remove( procuredArtifact );
    }

    /**
     * Keeps the given list itself as the backing list, so later changes to it show up here.
     */
    public void setProcuredArtifacts( List<CProcuredArtifact> procuredArtifacts )
    {
        this.procuredArtifacts = procuredArtifacts;
    }

    public void setRepositoryId( String repositoryId )
    {
        this.repositoryId = repositoryId;
    }

    public void setTargetClassId( String targetClassId )
    {
        this.targetClassId = targetClassId;
    }

    public void setTargetId( String targetId )
    {
        this.targetId = targetId;
    }
}
