/*
 * Extends the publish-subscribe flags with what a reply carries: a Certificate plus separate
 * status strings for the subscription side and the publish side. The statuses are free text here,
 * and no set of allowed values is checked.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "publish-subscribe-response", namespace = "" )
public class PublishSubscribeResponse
    extends PublishSubscribe
{
    private Certificate _certificate;

    /**
     * Null until set, and then left out of the written XML.
     */
    private String _subscriptionStatus;

    private String _publishStatus;

    public PublishSubscribeResponse()
    {
    }

    /**
     * Written as a full certificate element with fingerprint, detail and pem children.
     */
    @XmlElement( name = "certificate", namespace = "" )
    public Certificate getCertificate()
    {
        return _certificate;
    }

    public void setCertificate( Certificate certificate )
    {
        this._certificate = certificate;
    }

    @XmlElement( name = "subscriptionStatus", namespace = "" )
    public String getSubscriptionStatus()
    {
        return _subscriptionStatus;
    }

    public void setSubscriptionStatus( String subscriptionStatus )
    {
        this._subscriptionStatus = subscriptionStatus;
    }

    @XmlElement( name = "publishStatus", namespace = "" )
    public String getPublishStatus()
    {
        return _publishStatus;
    }

    public void setPublishStatus( String publishStatus )
    {
        this._publishStatus = publishStatus;
    }
}
