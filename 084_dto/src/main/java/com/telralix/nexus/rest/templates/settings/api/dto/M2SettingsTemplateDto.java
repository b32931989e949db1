/*
 * Extends the list entry type with the template's settings XML held as text, so one object carries
 * both the summary fields and the body.
 */
package com.telralix.nexus.rest.templates.settings.api.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name="m2SettingsTemplateDto", namespace = "" )
public class M2SettingsTemplateDto
    extends M2SettingsTemplateListResponseDto
{

    private String _settingsXmlText;

    /**
     * As a String, JAXB writes this as an escaped text element, not as nested XML.
     */
    @XmlElement( name = "settingsXmlText", namespace = "" )
    public String getSettingsXmlText()
    {
        return _settingsXmlText;
    }

    public void setSettingsXmlText( String settingsXmlText )
    {
        this._settingsXmlText = settingsXmlText;
    }


}
