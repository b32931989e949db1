/*
 * Model of one staging rule, holding a name, a type string, an enabled flag and a lazily created
 * property list; clone copies each property, so copies are independent.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A staging rule of a rule set: its name, rule type id, whether it runs, and its properties.
 */
public class CStagingRule
    implements Serializable, Cloneable
{

    private String name;

    private String type;

    /**
     * Starts true, and since StagingModelXml builds objects through their constructors, a rule
     * read without an enabled element stays enabled.
     */
    private boolean enabled = true;

    private List<CRuleProperty> properties;

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * Never returns null: a missing list, whether never set or set to null, is replaced by an
     * empty one on first access.
     */
    public List<CRuleProperty> getProperties()
    {
        if ( properties == null )
        {
            properties = new ArrayList<CRuleProperty>();
        }

        return properties;
    }

    public void addProperty( CRuleProperty value )
    {
        getProperties().add( value );
    }

    public void setProperties( List<CRuleProperty> properties )
    {
        this.properties = properties;
    }

    @Override
    public CStagingRule clone()
    {
        try
        {
            CStagingRule copy = (CStagingRule) super.clone();

            // Replaces the list shared by Object.clone with a new list of cloned properties; a
            // null list stays null.
            if ( properties != null )
            {
                copy.properties = new ArrayList<CRuleProperty>();
                for ( CRuleProperty item : properties )
                {
                    copy.properties.add( item.clone() );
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
