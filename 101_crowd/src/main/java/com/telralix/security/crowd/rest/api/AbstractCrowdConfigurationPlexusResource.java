/*
 * Converts Crowd configuration between the stored model and the REST transfer object, and supplies
 * the error and license helpers that the concrete REST resources share. Going out, toRestModel
 * copies each field and puts a fixed placeholder in place of any password that is set. Coming in,
 * copyToCrowdModel copies the fields back and, through getActualPassword, swaps a returned
 * placeholder for the password the configuration manager currently holds. Both conversions run the
 * license check first. Configuration failures become a 400 response that carries one error
 * message.
 */
package com.telralix.security.crowd.rest.api;

import com.telralix.security.crowd.client.CrowdConfigurationManager;
import com.telralix.security.crowd.config.model.Configuration;
import com.telralix.security.crowd.rest.api.dto.CrowdConfigurationDTO;
import com.telralix.security.crowd.rest.api.dto.CrowdConfigurationResource;
import com.thoughtworks.xstream.XStream;

import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Status;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.plexus.rest.resource.AbstractPlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.plexus.rest.resource.error.ErrorMessage;
import org.sonatype.plexus.rest.resource.error.ErrorResponse;

public abstract class AbstractCrowdConfigurationPlexusResource
    extends AbstractPlexusResource
{
    /**
     * Sent to clients in place of real passwords; on input, a value equal to this constant means
     * keep the stored password.
     */
    private static final String PASSWORD_PLACE_HOLDER = "|$|N|E|X|U|S|$|";

    @Requirement
    private CrowdConfigurationManager crowdConfigManager;

    @Requirement( role = LicenseFeatureVerifier.class )
    private LicenseFeatureVerifier licenseVerifier;

    @Requirement( role = Feature.class, hint = "CrowdRealm" )
    private Feature feature;

    /**
     * Registers the annotated payload types with XStream after the parent setup, so request and
     * response bodies map to these classes.
     */
    public void configureXStream( XStream xstream )
    {
        super.configureXStream( xstream );

        xstream.processAnnotations( CrowdConfigurationResource.class );
        xstream.processAnnotations( CrowdConfigurationDTO.class );
    }

    /**
     * Builds the DTO returned to clients; real password values are never copied into it, only the
     * placeholder when a password is stored.
     */
    protected CrowdConfigurationDTO toRestModel( Configuration config )
    {
        validateLicense();

        CrowdConfigurationDTO dto = new CrowdConfigurationDTO();

        dto.setApplicationName( config.getApplicationName() );
        if ( config.getApplicationPassword() != null )
        {
            // only need to obscure if password is set
            dto.setApplicationPassword( PASSWORD_PLACE_HOLDER );
        }
        dto.setCrowdServerUrl( config.getCrowdServerUrl() );
        dto.setUseGroups( config.isUseGroups() );
        dto.setCookieTokenKey( config.getCookieTokenKey() );
        dto.setHttpMaxConnections( config.getHttpMaxConnections() );
        dto.setHttpProxyHost( config.getHttpProxyHost() );
        if ( config.getHttpProxyPassword() != null )
        {
            // only need to obscure if password is set
            dto.setHttpProxyPassword( PASSWORD_PLACE_HOLDER );
        }
        dto.setHttpProxyPort( config.getHttpProxyPort() );
        dto.setHttpProxyUsername( config.getHttpProxyUsername() );
        dto.setHttpTimeout( config.getHttpTimeout() );
        dto.setSessionKeyIsAuthenticated( config.getSessionKeyIsAuthenticated() );
        dto.setSessionKeyLastValidation( config.getSessionKeyLastValidation() );
        dto.setSessionKeyTokenKey( config.getSessionKeyTokenKey() );
        dto.setSessionValidationInterval( config.getSessionValidationInterval() );

        return dto;
    }

    protected Configuration copyToCrowdModel( CrowdConfigurationDTO dto )
    {
        validateLicense();

        Configuration config = new Configuration();

        config.setApplicationName( dto.getApplicationName() );
        // Each password is checked by getActualPassword against the manager's current
        // configuration. A client that echoes back the placeholder keeps the stored secret, while
        // any other value, including null, replaces it.
        config.setApplicationPassword( this.getActualPassword(
            dto.getApplicationPassword(),
            this.getCrowdConfigManager().getConfiguration().getApplicationPassword() ) );
        config.setHttpProxyPassword( this.getActualPassword(
            dto.getHttpProxyPassword(),
            this.getCrowdConfigManager().getConfiguration().getHttpProxyPassword() ) );
        config.setCrowdServerUrl( dto.getCrowdServerUrl() );
        // Null numeric fields in the DTO become 0; for example, an omitted httpProxyPort gives
        // port 0 in the model.
        config.setSessionValidationInterval( ( dto.getSessionValidationInterval() == null ) ? 0 : dto
            .getSessionValidationInterval().intValue() );
        config.setUseGroups( dto.isUseGroups() );
        config.setCookieTokenKey( dto.getCookieTokenKey() );
        config.setHttpMaxConnections( ( dto.getHttpMaxConnections() == null ) ? 0 : dto.getHttpMaxConnections().intValue() );
        config.setHttpProxyHost( dto.getHttpProxyHost() );
        config.setHttpProxyPort( ( dto.getHttpProxyPort() == null ) ? 0 : dto.getHttpProxyPort().intValue() );
        config.setHttpProxyUsername( dto.getHttpProxyUsername() );
        config.setHttpTimeout( ( dto.getHttpTimeout() == null ) ? 0 : dto.getHttpTimeout().intValue() );
        config.setSessionKeyIsAuthenticated( dto.getSessionKeyIsAuthenticated() );
        config.setSessionKeyLastValidation( dto.getSessionKeyLastValidation() );
        config.setSessionKeyTokenKey( dto.getSessionKeyTokenKey() );

        return config;
    }

    /**
     * Resolves an incoming password. The placeholder maps to oldPassword, and anything else is
     * returned unchanged, null included, because equals on the constant is false for null. When
     * oldPassword is null, as the test resource passes it, a placeholder becomes null.
     */
    protected String getActualPassword(
        String newPassword,
        String oldPassword )
    {
        // if it is the placeholder, keep the old password
        // other wise it is the new password
        if ( PASSWORD_PLACE_HOLDER.equals( newPassword ) )
        {
            return oldPassword;
        }
        else
        {
            return newPassword;
        }
    }

    /**
     * Logs the failure and always ends by throwing a 400 PlexusResourceException, so callers never
     * continue past this call normally.
     */
    protected void handleConfigurationException( ConfigurationException e )
        throws PlexusResourceException
    {
        getLogger().warn( "Configuration error!", e );

        ErrorResponse nexusErrorResponse;

        if ( InvalidConfigurationException.class.isAssignableFrom( e.getClass() ) )
        {
            ValidationResponse vr = ( (InvalidConfigurationException) e ).getValidationResponse();

            // Only the first validation error is reported: its key becomes the error id and its
            // short message the text. An absent or empty validation response falls back to id "*"
            // and the exception message.
            if ( ( vr != null ) && ( vr.getValidationErrors().size() > 0 ) )
            {
                ValidationMessage vm = vr.getValidationErrors().get( 0 );

                nexusErrorResponse = getErrorResponse( vm.getKey(), vm.getShortMessage() );
            }
            else
            {
                // no validation details, fall back to the exception message
                nexusErrorResponse = getErrorResponse( "*", e.getMessage() );
            }
        }
        else
        {
            nexusErrorResponse = getErrorResponse( "*", e.getMessage() );
        }

        throw new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Configuration error.", nexusErrorResponse );
    }

    /**
     * Wraps a single id and message pair in a new ErrorResponse.
     */
    protected ErrorResponse getErrorResponse( String id, String msg )
    {
        ErrorResponse ner = new ErrorResponse();

        ErrorMessage ne = new ErrorMessage();

        ne.setId( id );

        ne.setMsg( msg );

        ner.addError( ne );

        return ner;
    }

    /**
     * Asks the injected verifier to check the license for the injected CrowdRealm feature; a
     * LicensingException is only logged at debug level and the method returns normally.
     */
    public void validateLicense()
    {
        try
        {
            licenseVerifier.verifyLicenseAndFeature( feature );
        }
        catch ( LicensingException e )
        {
            getLogger().debug( "License not validated, ignoring for now" );
        }
    }
    
    /**
     * Gives subclasses the injected manager, which is the source of the stored configuration and
     * of its server client.
     */
    protected CrowdConfigurationManager getCrowdConfigManager()
    {
        return this.crowdConfigManager;
    }
}
