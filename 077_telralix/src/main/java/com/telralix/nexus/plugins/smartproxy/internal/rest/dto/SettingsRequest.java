/*
 * Settings sent by a client, adding a list of trusted keys to the base fields.
 */
package com.telralix.nexus.plugins.smartproxy.internal.rest.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "settings-request", namespace = "" )
public class SettingsRequest
    extends Settings
{
    private List<TrustedKeyRequest> _trustedKeys;

    public SettingsRequest()
    {
    }

    /**
     * In XML the list sits inside one trusted-keys wrapper with a trusted-key element per entry.
     * The field stays null until set, and the setter stores the list it is given without copying
     * it.
     */
    @XmlElement( name = "trusted-key", namespace = "" )
    @XmlElementWrapper( name = "trusted-keys", namespace = "" )
    public List<TrustedKeyRequest> getTrustedKeys()
    {
        return _trustedKeys;
    }

    public void setTrustedKeys( List<TrustedKeyRequest> trustedKeys )
    {
        this._trustedKeys = trustedKeys;
    }
}
