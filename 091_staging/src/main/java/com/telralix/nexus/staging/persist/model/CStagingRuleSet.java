/*
 * Model of a named rule set with an id, a description and a lazily created list of rules; clone
 * copies two levels deep, the rules and each rule's properties.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of staging rules that profiles run when a staging repository is closed or promoted.
 */
public class CStagingRuleSet
    implements Serializable, Cloneable
{

    private String id;

    private String name;

    private String description;

    private List<CStagingRule> rules;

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

    /**
     * The returned list is the live one, so callers may add rules through it; addRule relies on
     * this.
     */
    public List<CStagingRule> getRules()
    {
        if ( rules == null )
        {
            rules = new ArrayList<CStagingRule>();
        }

        return rules;
    }

    public void addRule( CStagingRule value )
    {
        getRules().add( value );
    }

    public void setRules( List<CStagingRule> rules )
    {
        // Keeps the caller's list as it is; a null here is turned into an empty list by the next
        // getRules call.
        this.rules = rules;
    }

    @Override
    public CStagingRuleSet clone()
    {
        try
        {
            CStagingRuleSet copy = (CStagingRuleSet) super.clone();

            // Each rule's own clone copies its properties, so cloning a set of 2 rules with 3
            // properties each makes 2 new rules and 6 new properties.
            if ( rules != null )
            {
                copy.rules = new ArrayList<CStagingRule>();
                for ( CStagingRule item : rules )
                {
                    copy.rules.add( item.clone() );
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
