/*
 * Wraps one configuration bean under a root element named crowdConfigurationWrapper, with the bean
 * as its data child, so the settings marshal and unmarshal as one XML document.
 */
package com.telralix.security.crowd.rest.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "crowdConfigurationResource", namespace = "" )
@XmlRootElement( name = "crowdConfigurationWrapper", namespace = "" )
public class CrowdConfigurationResource
    implements Serializable
{
    @XmlElement( name = "data", namespace = "" )
    public CrowdConfigurationDTO getData()
    {
        return _data;
    }

    public void setData( CrowdConfigurationDTO data )
    {
        this._data = data;
    }

    private CrowdConfigurationDTO _data;
}
