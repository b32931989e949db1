package com.telralix.nexus.procurement.persist.model.v1_1_0;

/**
 * One key/value property of a procured artifact's rule (model 1.1.0).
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

    public String getValue()
    {
        return this.value;
    }
}
