/*
 * Serializable bean for one procured artifact: its id, type, group and artifact coordinates, a
 * version, a list of rule properties created on first use, and who resolved or last changed it,
 * each with a long timestamp. The add and remove helpers go through the lazy getter, so they never
 * see a null list.
 */
package com.telralix.nexus.procurement.persist.model;

public class CProcuredArtifact
    implements java.io.Serializable
{

    private String id;

    private String type;

    private String groupId;

    private String artifactId;

    /**
     * Starts as "2.8.0" rather than null, so a new artifact keeps that version until setVersion
     * replaces it, and the XML writer always emits it unless it is set to null.
     */
    private String version = "2.8.0";

    private java.util.List<CRuleProperty> ruleProperties;

    private String resolutionCreatedBy;

    /**
     * Zero means unset; the XML writer leaves out a zero timestamp, so a real value of 0 reads the
     * same as none.
     */
    private long resolutionCreated = 0L;

    private String resolutionModifiedBy;

    private long resolutionModified = 0L;


      /**
       * Goes through getRuleProperties so the list exists before adding; null and duplicate
       * entries are accepted as ArrayList allows.
       */
      public void addRuleProperty( CRuleProperty ruleProperty )
    { getRuleProperties().add( ruleProperty ); }

  public String getArtifactId()
    {
        return this.artifactId;
    }

      public String getGroupId()
    {
        return this.groupId;
    }

      public String getId()
    {
        return this.id;
    }

      public long getResolutionCreated()
    {
        return this.resolutionCreated;
    }

      public String getResolutionCreatedBy()
    {
        return this.resolutionCreatedBy;
    }

      public long getResolutionModified()
    {
        return this.resolutionModified;
    }

      public String getResolutionModifiedBy()
    {
        return this.resolutionModifiedBy;
    }

      /**
       * On first call stores a new empty ArrayList, so even a plain read changes state and the
       * result is never null; callers get the stored list itself, so changes to it change the
       * artifact.
       */
      public java.util.List<CRuleProperty> getRuleProperties()
    {
        if ( ruleProperties == null )
        {
            ruleProperties = new java.util.ArrayList<CRuleProperty>();
        }
    
        return this.ruleProperties;
    }

      public String getType()
    {
        return this.type;
    }

      public String getVersion()
    {
        return this.version;
    }

      /**
       * Removes only the first matching element and does nothing when none matches.
       */
      public void removeRuleProperty( CRuleProperty ruleProperty )
    { getRuleProperties().remove( ruleProperty ); }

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

      /**
       * Keeps the given list as is, null included; a null list is replaced by an empty one on the
       * next getRuleProperties call.
       */
      public void setRuleProperties( java.util.List<CRuleProperty> ruleProperties )
    {
        this.ruleProperties = ruleProperties;
    }

      public void setType( String type )
    {
        this.type = type;
    }

      public void setVersion( String version )
    {
        this.version = version;
    }

  
}
