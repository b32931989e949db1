/*
 * Key and value pair held in a staging rule's property list, copyable through clone.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;

/**
 * A key and value that configure one staging rule.
 */
public class CRuleProperty
    implements Serializable, Cloneable
{

    private String key;

    private String value;

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    @Override
    public CRuleProperty clone()
    {
        try
        {
            // The shallow copy from Object.clone is enough, since both fields are immutable
            // strings.
            CRuleProperty copy = (CRuleProperty) super.clone();

            return copy;
        }
        catch ( CloneNotSupportedException e )
        {
            // Not reached in practice, because the class implements Cloneable and Object.clone
            // throws only for classes that do not.
            throw (RuntimeException) new UnsupportedOperationException( getClass().getName()
                + " does not support clone()" ).initCause( e );
        }
    }
}
