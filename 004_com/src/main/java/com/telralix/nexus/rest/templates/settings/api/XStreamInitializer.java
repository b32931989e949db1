/*
 * Passes an XStream instance to the templates configurator and returns whatever it gives back.
 */
package com.telralix.nexus.rest.templates.settings.api;

import com.telralix.nexus.rest.templates.settings.api.dto.TemplatesXStreamConfigurator;
import com.thoughtworks.xstream.XStream;

public class XStreamInitializer {
    
    public static XStream initializeXStream(XStream xstream)
    {
        return TemplatesXStreamConfigurator.configureXStream( xstream );
    }
    
}
