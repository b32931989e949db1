/*
 * Defines how a template, or an id marked for removal, is checked before it reaches the store.
 * Both methods return a ValidationResponse that collects errors.
 */
package com.telralix.nexus.rest.templates.settings.validation;

import com.telralix.nexus.rest.templates.settings.M2SettingsTemplate;
import com.telralix.nexus.rest.templates.settings.M2SettingsTemplateStore;

import org.sonatype.configuration.validation.ValidationResponse;

/**
 * Used to validate M2SettingsTemplate object state before being passed to the store.
 */
public interface M2SettingsTemplateValidator
{
    /**
     * In the default implementation, update true checks a stored template's read-only flag, while
     * false requires the id to be unused.
     */
    ValidationResponse validateModel( final M2SettingsTemplate template, final M2SettingsTemplateStore templateStore, boolean update );

    /**
     * In the default implementation, the id must exist and not be read only.
     */
    ValidationResponse validateRemoval( final String templateId, final M2SettingsTemplateStore templateStore );
}
