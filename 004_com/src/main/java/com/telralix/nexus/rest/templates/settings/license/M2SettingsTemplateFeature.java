/*
 * Describes the licensed settings-template feature by returning fixed id, name, description and
 * short name strings. The component is registered under ID, and the list resource's constructor
 * asks for its Feature by that name, so changing ID breaks that injection.
 */
package com.telralix.nexus.rest.templates.settings.license;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * M2 Settings Template Feature descriptor.
 */
@Named(M2SettingsTemplateFeature.ID)
@Singleton
public class M2SettingsTemplateFeature
    extends AbstractFeature
{
    /**
     * The feature id.
     */
    public static final String ID = "M2SettingsTemplate";
    
    /**
     * Feature description.
     */
    public static final String DESCRIPTION = "M2 Settings Template Plugin";
    
    /**
     * Feature name.
     */
    public static final String NAME = "M2 Settings Template";
    
    /**
     * Short name.
     */
    public static final String SHORT_NAME = "M2SETTINGS";
    
    @Override
    public String getId()
    {
        // Same value as the @Named qualifier on this class.
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public String getShortName()
    {
        return SHORT_NAME;
    }
}
