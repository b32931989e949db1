/*
 * Model of one staging repository in the staging XML: identity, description, created and closed
 * values held as longs, a parent id, an explicit-creation flag and two condition lists. The lists
 * are created lazily, so their getters always return a list, and clone copies them deeply, so a
 * copy can be edited without touching the original.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A staging repository of a profile: its id and name, when it was created and closed, the group it
 * was promoted into, and the conditions deploys to it matched.
 */
public class CStageRepository
    implements Serializable, Cloneable
{

    private String id;

    private String name;

    private String description;

    /**
     * Primitive longs, so a repository read or built without them shows 0 rather than null.
     */
    private long created;

    private long closed;

    private String parentId;

    private boolean explicitlyCreated;

    /**
     * Both lists may be null inside the object; only the getters replace null with an empty list.
     */
    private List<CCondition> conditions;

    private List<CCondition> userConditions;

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public long getCreated()
    {
        return created;
    }

    public void setCreated( long created )
    {
        this.created = created;
    }

    public long getClosed()
    {
        return closed;
    }

    public void setClosed( long closed )
    {
        this.closed = closed;
    }

    public String getParentId()
    {
        return parentId;
    }

    public void setParentId( String parentId )
    {
        this.parentId = parentId;
    }

    public boolean isExplicitlyCreated()
    {
        return explicitlyCreated;
    }

    public void setExplicitlyCreated( boolean explicitlyCreated )
    {
        this.explicitlyCreated = explicitlyCreated;
    }

    public List<CCondition> getConditions()
    {
        if ( conditions == null )
        {
            conditions = new ArrayList<CCondition>();
        }

        // Returns the live list, so adding to it changes this repository; setConditions(null) just
        // makes the next call create an empty list again.
        return conditions;
    }

    public void addCondition( CCondition value )
    {
        getConditions().add( value );
    }

    public void setConditions( List<CCondition> conditions )
    {
        // Stores the caller's list itself, not a copy, so later changes to it show here.
        this.conditions = conditions;
    }

    public List<CCondition> getUserConditions()
    {
        if ( userConditions == null )
        {
            userConditions = new ArrayList<CCondition>();
        }

        return userConditions;
    }

    public void addUserCondition( CCondition value )
    {
        getUserConditions().add( value );
    }

    public void setUserConditions( List<CCondition> userConditions )
    {
        this.userConditions = userConditions;
    }

    @Override
    public CStageRepository clone()
    {
        try
        {
            CStageRepository copy = (CStageRepository) super.clone();

            // Object.clone left the copy sharing the original's lists; each non-null list is
            // replaced by a new one holding clones of its conditions, while a null list stays null
            // in the copy.
            if ( conditions != null )
            {
                copy.conditions = new ArrayList<CCondition>();
                for ( CCondition item : conditions )
                {
                    copy.conditions.add( item.clone() );
                }
            }

            if ( userConditions != null )
            {
                copy.userConditions = new ArrayList<CCondition>();
                for ( CCondition item : userConditions )
                {
                    copy.userConditions.add( item.clone() );
                }
            }

            return copy;
        }
        catch ( CloneNotSupportedException e )
        {
            throw (RuntimeException) new UnsupportedOperationException( getClass().getName()
                + " does not support clone()" ).initCause( e );
        }
    }
}
