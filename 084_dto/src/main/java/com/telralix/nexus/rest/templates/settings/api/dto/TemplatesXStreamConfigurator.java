/*
 * Adds XML element names and a field converter for settings-template DTOs to the given XStream,
 * changing it in place and returning it so calls can be chained.
 */
package com.telralix.nexus.rest.templates.settings.api.dto;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.StringConverter;

public abstract class TemplatesXStreamConfigurator
{

    public static XStream configureXStream( XStream xstream )
    {
        // Only the settingsXmlText field of M2SettingsTemplateDto gets this converter, so its XML
        // text is read and written as a single string value.
        xstream.registerLocalConverter( M2SettingsTemplateDto.class, "settingsXmlText", new StringConverter() );

        // Each alias applies to both serialization and deserialization.
        xstream.alias( "settings-templates", M2SettingsTemplateListResponse.class );
        xstream.alias( "template", M2SettingsTemplateListResponseDto.class );

        xstream.alias( "settings-template-request", M2SettingsTemplateRequest.class );
        xstream.alias( "settings-template", M2SettingsTemplateResponse.class );

        return xstream;
    }

}
