/*
 * Serializable bean for one procured repository: a repository id, a target class id and target id,
 * and a list of procured artifacts created on first use. The add and remove helpers go through
 * that lazy getter, so the list exists before either of them touches it.
 */
package com.telralix.nexus.procurement.persist.model;

public class CProcuredRepository
    implements java.io.Serializable
{

    private String repositoryId;

    private String targetClassId;

    private String targetId;

    private java.util.List<CProcuredArtifact> procuredArtifacts;

      /**
       * Assigns an empty ArrayList on first call, so reading creates state and the result is never
       * null; the returned list is the stored one, not a copy.
       */
      public java.util.List<CProcuredArtifact> getProcuredArtifacts()
    {
        if ( procuredArtifacts == null )
        {
            procuredArtifacts = new java.util.ArrayList<CProcuredArtifact>();
        }
    
        return this.procuredArtifacts;
    }

      public void removeProcuredArtifact( CProcuredArtifact procuredArtifact )
    { getProcuredArtifacts().remove( procuredArtifact ); }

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

      public void setProcuredArtifacts( java.util.List<CProcuredArtifact> procuredArtifacts )
    {
        this.procuredArtifacts = procuredArtifacts;
    }

      public void addProcuredArtifact( CProcuredArtifact procuredArtifact )
    { getProcuredArtifacts().add( procuredArtifact ); }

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

    /**
     * String values that targetClassId can be compared against; setTargetClassId itself accepts
     * any string, including null.
     */
    public static final String TARGET_CLASS_GROUPS = "groups";

    public static final String TARGET_CLASS_REPOSITORIES = "repositories";

  
}
