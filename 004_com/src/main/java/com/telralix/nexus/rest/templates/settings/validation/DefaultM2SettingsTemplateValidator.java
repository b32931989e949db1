/*
 * Checks settings templates before they are saved or deleted. Every problem becomes a message in
 * one ValidationResponse rather than stopping the run. validateModel checks the id, the XML text
 * and the read-only flag, then consults the store. On update it refuses to change a stored
 * read-only template, and on create it refuses an id already present. Last, it parses the text as
 * a Maven settings file. validateRemoval requires the template to exist and not be read only.
 * Store lookup failures turn into messages and warning logs, not exceptions.
 */
package com.telralix.nexus.rest.templates.settings.validation;

import com.telralix.nexus.rest.templates.settings.M2SettingsTemplate;
import com.telralix.nexus.rest.templates.settings.M2SettingsTemplateStore;

import java.io.IOException;
import java.io.StringReader;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.settings.io.xpp3.SettingsXpp3Reader;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.licensing.LicensingException;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class DefaultM2SettingsTemplateValidator
    extends ComponentSupport
    implements M2SettingsTemplateValidator
{    
    @Override
    public ValidationResponse validateModel( final M2SettingsTemplate m2SettingsTemplate, M2SettingsTemplateStore templateStore, boolean update )
    {
        ValidationResponse response = new ValidationResponse();

        // Checks are not exclusive, so one template can collect several messages for the same
        // field.
        if ( StringUtils.isEmpty( m2SettingsTemplate.getId() ) )
        {
            ValidationMessage msg = new ValidationMessage( "id", "Id cannot be empty." );
            response.addValidationError( msg );
        }

        // The non-empty guard keeps an empty id from also getting this message. Only the space
        // character is tested, so for example "my repo" fails here.
        if ( StringUtils.isNotEmpty( m2SettingsTemplate.getId() ) && m2SettingsTemplate.getId().contains(" ") )
        {
          ValidationMessage msg = new ValidationMessage( "id", "No spaces allowed in ID" );
          response.addValidationError( msg );
        }

        if ( StringUtils.isEmpty( m2SettingsTemplate.getSettingsXmlText() ) )
        {
            ValidationMessage msg =
                new ValidationMessage( "settingsXmlText", "Settings Xml text cannot be empty." );
            response.addValidationError( msg );
        }
        
        // This is the flag on the incoming template, so a client cannot create or submit a
        // template already marked read only.
        if ( m2SettingsTemplate.isReadonly() )
        {
            ValidationMessage msg = new ValidationMessage( "*", "Cannot create or update a read only template." );
            response.addValidationError( msg );
        }
        
        try
        {
            if ( update )
            {
                // An update for an id that is not in the store passes this block unchanged.
                if ( templateStore.getTemplate( m2SettingsTemplate.getId() ) != null )
                {
                    M2SettingsTemplate previousTemplate = templateStore.getTemplate( m2SettingsTemplate.getId() );
                    if ( previousTemplate.isReadonly() )
                    {
                        ValidationMessage msg = new ValidationMessage( "*", "Cannot update a read only template." );
                        response.addValidationError( msg );
                    }
                }
            }
            else
            { 
                // On create, any stored template with the same id is reported as a duplicate.
                if (templateStore.getTemplate( m2SettingsTemplate.getId() ) != null )
                {
                    ValidationMessage msg = new ValidationMessage( "id", "Template with id: '"
                        + m2SettingsTemplate.getId() + "' already exists." );
                    response.addValidationError( msg );
                }
            }
        }
        catch ( IOException e )
        {
            // The lookup error becomes a general message, so the caller sees a failed validation
            // instead of an exception.
            ValidationMessage msg = new ValidationMessage( "*", "Error retrieving template: " + e.getMessage() );
            response.addValidationError( msg );
            log.warn( "Error looking up template: '" + m2SettingsTemplate.getId() + "'", e  );
        }
        catch ( LicensingException e )
        {
            ValidationMessage msg = new ValidationMessage( "*", "Error retrieving template: " + e.getMessage() );
            response.addValidationError( msg );
            log.warn( "Error looking up template: '" + m2SettingsTemplate.getId() + "'", e  );
        }
        
        
        // check that the text parses as a settings.xml
        SettingsXpp3Reader settingsReader = new SettingsXpp3Reader();
        // A null text makes the StringReader constructor throw inside the try, and the catch below
        // turns that into a second settingsXmlText message.
        try ( StringReader stringReader = new StringReader( m2SettingsTemplate.getSettingsXmlText() ) )
        {
            // Only whether the text parses is checked; the parsed settings are discarded.
            settingsReader.read( stringReader );
        }
        catch ( Exception e )
        {
            // Every parse or read failure, whatever its type, is reported against settingsXmlText
            // with the parser's message.
            ValidationMessage msg = new ValidationMessage( "settingsXmlText", "settings.xml is not valid: " + e.getMessage() );
            response.addValidationError( msg );
        }
                
        return response;
    }

    @Override
    public ValidationResponse validateRemoval( final String templateId, final M2SettingsTemplateStore templateStore )
    {
        ValidationResponse response = new ValidationResponse();
        
        try
        {
            // A missing template is reported and the read-only check is skipped.
            if ( templateStore.getTemplate( templateId ) == null )
            {
                ValidationMessage msg = new ValidationMessage( "*", "Template '" + templateId + "' does not exist." );
                response.addValidationError( msg );
            }
            else
            {
               M2SettingsTemplate m2Setting = templateStore.getTemplate( templateId );
               
               // Read-only templates cannot be removed.
               if ( m2Setting.isReadonly() )
               {
                   ValidationMessage msg = new ValidationMessage( "*", "Template '" + templateId + "' is read only, it cannot be deleted." );
                   response.addValidationError( msg );
               }
            }
        }
        catch ( IOException e )
        {
            ValidationMessage msg = new ValidationMessage( "*", "Error retrieving template: " + e.getMessage() );
            response.addValidationError( msg );
            log.warn( "Error looking up template: '" + templateId + "'", e  );
        }
        catch ( LicensingException e )
        {
        	ValidationMessage msg = new ValidationMessage( "*", "Error retrieving template: " + e.getMessage() );
            response.addValidationError( msg );
            log.warn( "Error looking up template: '" + templateId + "'", e  );
        }
        
        return response;
    }

}
