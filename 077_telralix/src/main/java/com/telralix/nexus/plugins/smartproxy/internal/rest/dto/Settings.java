/*
 * Base bean for the settings exchanged over REST: an enabled flag, an advertised URI, host and
 * port, and an identity Certificate. The request and response subclasses build on it, and the
 * response subclass changes where identity is stored.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "settings", namespace = "" )
public class Settings
    implements Serializable
{
    /**
     * Boxed Boolean, unlike port, so it can be null when enabled is not sent. In that case both
     * getEnabled and isEnabled return null.
     */
    private Boolean _enabled;

    private String _advertiseUri;

    private Certificate _identity;

    /**
     * Primitive int, so a missing port reads as 0.
     */
    private int _port;

    private String _host;

    public Settings()
    {
    }

    @XmlElement( name = "enabled", namespace = "" )
    public Boolean getEnabled()
    {
        return _enabled;
    }

    public void setEnabled( Boolean enabled )
    {
        this._enabled = enabled;
    }

    public Boolean isEnabled()
    {
        return _enabled;
    }

    @XmlElement( name = "advertiseUri", namespace = "" )
    public String getAdvertiseUri()
    {
        return _advertiseUri;
    }

    public void setAdvertiseUri( String advertiseUri )
    {
        this._advertiseUri = advertiseUri;
    }

    @XmlElement( name = "identity", namespace = "" )
    public Certificate getIdentity()
    {
        return _identity;
    }

    public void setIdentity( Certificate identity )
    {
        this._identity = identity;
    }

    @XmlElement( name = "port", namespace = "" )
    public int getPort()
    {
        return _port;
    }

    public void setPort( int port )
    {
        this._port = port;
    }

    @XmlElement( name = "host", namespace = "" )
    public String getHost()
    {
        return _host;
    }

    public void setHost( String host )
    {
        this._host = host;
    }
}
