/*
 * Settings as returned to a client, adding a status string and keeping its own identity field.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "settings-response", namespace = "" )
public class SettingsResponse
    extends Settings
{
    /**
     * Shadows the private identity field in Settings. The overrides below read and write only this
     * field, so the base field stays null for instances of this class.
     */
    private Certificate _identity;

    private String _status;

    public SettingsResponse()
    {
    }

    @Override
    @XmlElement( name = "identity", namespace = "" )
    public Certificate getIdentity()
    {
        return _identity;
    }

    @Override
    public void setIdentity( Certificate identity )
    {
        this._identity = identity;
    }

    @XmlElement( name = "status", namespace = "" )
    public String getStatus()
    {
        return _status;
    }

    public void setStatus( String status )
    {
        this._status = status;
    }
}
