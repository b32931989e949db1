package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;

/**
 * A condition a deploy must meet to land in a staging repository: a type (ip, userAgent, userId)
 * and the value it must have.
 */
public class CCondition
    implements Serializable, Cloneable
{

    private String type;

    private String value;

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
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
    public CCondition clone()
    {
        try
        {
            CCondition copy = (CCondition) super.clone();

            return copy;
        }
        catch ( CloneNotSupportedException e )
        {
            throw (RuntimeException) new UnsupportedOperationException( getClass().getName()
                + " does not support clone()" ).initCause( e );
        }
    }
}
