/*
 * Holds one key/value pair of strings, each written as an element of the same name. Nothing checks
 * for null or repeated keys, so one StagingRuleDTO can hold two entries with the same key.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingRuleProperty", namespace = "")
public class StagingRulePropertyDTO
    implements Serializable
{

    private String key;

    private String value;

    @XmlElement(name = "key", namespace = "")
    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    @XmlElement(name = "value", namespace = "")
    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

}
