/*
 * A plain Serializable bean with a mutable key and value; both start as null, and the setters
 * accept any string, including null.
 */
package com.telralix.nexus.procurement.persist.model;

/**
 * One key/value property of a procured artifact's rule.
 */
public class CRuleProperty
    implements java.io.Serializable
{

    private String key;

    private String value;

    public String getKey()
    {
        return this.key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
