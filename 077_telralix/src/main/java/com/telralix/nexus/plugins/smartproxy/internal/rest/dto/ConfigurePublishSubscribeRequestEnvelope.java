/*
 * Wraps one PublishSubscribeRequest under a data element so it can be the root of an XML body
 * named publish-subscribe-request. The class adds nothing else to what it inherits from
 * NexusResponse.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.sonatype.nexus.rest.model.NexusResponse;

@XmlType( name = "configurePublishSubscribeRequestEnvelope", namespace = "" )
@XmlRootElement( name = "publish-subscribe-request", namespace = "" )
public class ConfigurePublishSubscribeRequestEnvelope
    extends NexusResponse
{
    private PublishSubscribeRequest _data;

    public ConfigurePublishSubscribeRequestEnvelope()
    {
    }

    /**
     * When data is null, the data element is left out of the written XML.
     */
    @XmlElement( name = "data", namespace = "" )
    public PublishSubscribeRequest getData()
    {
        return _data;
    }

    public void setData( PublishSubscribeRequest data )
    {
        this._data = data;
    }
}
