/*
 * Root element for a list of settings templates: a serializable holder whose summary entries JAXB
 * writes as template elements nested inside a data wrapper.
 */
package com.telralix.nexus.rest.templates.settings.api.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name="m2SettingsTemplateListResponse", namespace = "" )
@XmlRootElement( name="settings-templates", namespace = "" )
public class M2SettingsTemplateListResponse
    implements Serializable
{
    private List<M2SettingsTemplateListResponseDto> _data;

    public M2SettingsTemplateListResponse()
    {
    }

    /**
     * With the wrapper, the XML is one data element holding a template element for each entry; an
     * empty list gives an empty wrapper, and a null list leaves the wrapper out.
     */
    @XmlElement( name = "template", namespace = "" )
    @XmlElementWrapper( name = "data", namespace = "" )
    public List<M2SettingsTemplateListResponseDto> getData()
    {
        return _data;
    }

    public void setData( List<M2SettingsTemplateListResponseDto> data )
    {
        this._data = data;
    }


}
