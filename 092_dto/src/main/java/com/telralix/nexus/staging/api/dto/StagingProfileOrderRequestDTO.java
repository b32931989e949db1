/*
 * Holds a list of strings for an orderRequest document. Each entry is written as one
 * orderedProfile element inside a data wrapper, in list order.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "stagingProfileOrderRequestDTO", namespace = "")
@XmlRootElement(name = "orderRequest", namespace = "")
public class StagingProfileOrderRequestDTO implements Serializable
{

    private List<String> data;

    @XmlElement(name = "orderedProfile", namespace = "")
    @XmlElementWrapper(name = "data", namespace = "")
    public List<String> getData()
    {
        // Unlike the lazy list getters in the other DTOs, this returns null until setData is
        // called.
        return data;
    }

    public void setData( List<String> data )
    {
        this.data = data;
    }

}
