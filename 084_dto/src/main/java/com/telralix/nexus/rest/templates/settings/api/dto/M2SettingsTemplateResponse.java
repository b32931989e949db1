/*
 * Response envelope with the root element settings-template, returning one full template, XML text
 * included, under a data element; apart from the root name it has the same shape as the request
 * type.
 */
package com.telralix.nexus.rest.templates.settings.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name="m2SettingsTemplateResponse", namespace = "" )
@XmlRootElement( name="settings-template", namespace = "" )
public class M2SettingsTemplateResponse
    implements Serializable
{
    private M2SettingsTemplateDto _data;

    public M2SettingsTemplateResponse()
    {
    }

    @XmlElement( name = "data", namespace = "" )
    public M2SettingsTemplateDto getData()
    {
        return _data;
    }

    public void setData( M2SettingsTemplateDto data )
    {
        this._data = data;
    }


}
