/*
 * Wraps one PublishSubscribeResponse under a data element so it can be the root of an XML body
 * named publish-subscribe-response. The class adds nothing else to what it inherits from
 * NexusResponse.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.NexusResponse;

@XmlType( name = "configurePublishSubscribeResponseEnvelope", namespace = "" )
@XmlRootElement( name = "publish-subscribe-response", namespace = "" )
public class ConfigurePublishSubscribeResponseEnvelope
    extends NexusResponse
{
    private PublishSubscribeResponse _data;

    public ConfigurePublishSubscribeResponseEnvelope()
    {
    }

    /**
     * The nested element carries the flags together with the certificate and the two status
     * strings of the response.
     */
    @XmlElement( name = "data", namespace = "" )
    public PublishSubscribeResponse getData()
    {
        return _data;
    }

    public void setData( PublishSubscribeResponse data )
    {
        this._data = data;
    }
}
