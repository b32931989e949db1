/*
 * Request envelope with the root element settings-template-request, wrapping one full template,
 * XML text included, under a data element.
 */
package com.telralix.nexus.rest.templates.settings.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name="m2SettingsTemplateRequest", namespace = "" )
@XmlRootElement( name="settings-template-request", namespace = "" )
public class M2SettingsTemplateRequest
    implements Serializable
{
    private M2SettingsTemplateDto _data;

    public M2SettingsTemplateRequest()
    {
    }

    /**
     * The data element is the only child; a null value leaves it out of the output.
     */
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
