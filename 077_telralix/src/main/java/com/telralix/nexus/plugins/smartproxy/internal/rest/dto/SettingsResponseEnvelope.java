/*
 * Root element settings-response for XML bodies, holding one SettingsResponse under a data
 * element.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.NexusResponse;

@XmlType( name = "settingsResponseEnvelope", namespace = "" )
@XmlRootElement( name = "settings-response", namespace = "" )
public class SettingsResponseEnvelope
    extends NexusResponse
{
    private SettingsResponse _data;

    public SettingsResponseEnvelope()
    {
    }

    /**
     * When data is null, the data element is left out of the written XML.
     */
    @XmlElement( name = "data", namespace = "" )
    public SettingsResponse getData()
    {
        return _data;
    }

    public void setData( SettingsResponse data )
    {
        this._data = data;
    }
}
