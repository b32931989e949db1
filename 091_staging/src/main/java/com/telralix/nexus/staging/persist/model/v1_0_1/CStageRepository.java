/*
 * Holds one staging repository as an id, a name and a list of conditions. The conditions list is
 * created empty by its getter on first use, and addCondition relies on that getter. setConditions
 * keeps the given reference as is, and a null becomes a new empty list at the next get.
 */
package com.telralix.nexus.staging.persist.model.v1_0_1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Staging repository of model version 1.0.1.
 */
public class CStageRepository
    implements Serializable
{

    private String id;

    private String name;

    private List<CCondition> conditions;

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

    public List<CCondition> getConditions()
    {
        if ( conditions == null )
        {
            conditions = new ArrayList<CCondition>();
        }

        return conditions;
    }

    public void addCondition( CCondition value )
    {
        getConditions().add( value );
    }

    public void setConditions( List<CCondition> conditions )
    {
        this.conditions = conditions;
    }
}
