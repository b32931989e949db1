/*
 * Carries the publish, subscribe and preemptive-fetch flags for one repository id, and is the
 * shared base of the request and response types. Each flag is a primitive boolean, so a flag
 * absent from incoming XML stays false rather than null.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "publish-subscribe", namespace = "" )
public class PublishSubscribe
    implements Serializable
{
    private boolean _subscribe;

    private String _repositoryId;

    private boolean _publish;

    private boolean _preemptiveFetch;

    public PublishSubscribe()
    {
    }

    @XmlElement( name = "subscribe", namespace = "" )
    public boolean getSubscribe()
    {
        return _subscribe;
    }

    public void setSubscribe( boolean subscribe )
    {
        this._subscribe = subscribe;
    }

    /**
     * Boxed twin of getSubscribe that reads the same field, so it never returns null.
     */
    public Boolean isSubscribe()
    {
        return _subscribe;
    }

    @XmlElement( name = "repositoryId", namespace = "" )
    public String getRepositoryId()
    {
        return _repositoryId;
    }

    public void setRepositoryId( String repositoryId )
    {
        this._repositoryId = repositoryId;
    }

    @XmlElement( name = "publish", namespace = "" )
    public boolean getPublish()
    {
        return _publish;
    }

    public void setPublish( boolean publish )
    {
        this._publish = publish;
    }

    /**
     * Same boxed form as isSubscribe, for the publish flag.
     */
    public Boolean isPublish()
    {
        return _publish;
    }

    @XmlElement( name = "preemptiveFetch", namespace = "" )
    public boolean getPreemptiveFetch()
    {
        return _preemptiveFetch;
    }

    public void setPreemptiveFetch( boolean preemptiveFetch )
    {
        this._preemptiveFetch = preemptiveFetch;
    }

    /**
     * Same boxed form as isSubscribe, for the preemptive-fetch flag.
     */
    public Boolean isPreemptiveFetch()
    {
        return _preemptiveFetch;
    }
}
