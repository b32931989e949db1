/*
 * Holds one condition as a type string and a value string, both null until set; nothing else is
 * stored or checked.
 */
package com.telralix.nexus.staging.persist.model.v1_0_1;

import java.io.Serializable;

/**
 * Deploy condition of model version 1.0.1.
 */
public class CCondition
    implements Serializable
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
}
