/*
 * Wraps one CrowdConfigurationDTO under the crowdConfigurationWrapper root element, so XStream and
 * JAXB serialize it as a single payload.
 */
package com.telralix.nexus.crowd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlRootElement;

@XStreamAlias("crowdConfigurationWrapper")
@XmlRootElement(name = "crowdConfigurationWrapper")
public class CrowdConfigurationResource
{
    /**
     * Stays null until setData is called.
     */
    private CrowdConfigurationDTO data;

    public CrowdConfigurationDTO getData() {
        return data;
    }

    public void setData(CrowdConfigurationDTO data) {
        this.data = data;
    }
}
