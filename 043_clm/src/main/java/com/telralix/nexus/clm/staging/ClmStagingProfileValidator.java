/*
 * Validates a staging profile's CLM application id. A profile with no id or a blank one passes
 * with an empty response. With an id, the stored server URL must be set and the server must accept
 * the application id. Any failure becomes one validation error under KEY.
 */
package com.telralix.nexus.clm.staging;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.config.ClmServerConfiguration;
import com.telralix.nexus.clm.config.DefaultClmConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rest.profile.ProfileValidator;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;

@Named
@Singleton
public class ClmStagingProfileValidator
    implements ProfileValidator
{
    /**
     * Key under which every error from this validator is reported.
     */
    public static final String KEY = "properties.CLMApplicationID";

    private final DefaultClmConfiguration configuration;
    
    private final ClmServerConfiguration configHelper;

    @Inject
    public ClmStagingProfileValidator(final DefaultClmConfiguration configuration, final ClmServerConfiguration configHelper) {
        this.configuration = Preconditions.checkNotNull(configuration);
        this.configHelper = Preconditions.checkNotNull(configHelper);
    }

    @Override
    public ValidationResponse validateProfile(final CProfile profile) {
        ValidationResponse response = new ValidationResponse();

        final String appId = configHelper.findApplicationId(profile);
        if (StringUtils.isNotBlank(appId)) {
            if (StringUtils.isBlank(configuration.getServerUrl())) {
                response.addValidationError(
                    new ValidationMessage(KEY, "No CLM Server configured, CLM Application ID cannot be applied without a server."));
                // Returning early skips the remote check, so this case yields exactly one error.
                return response;
            }
            try {
                RestClientFactory factory = new RestClientFactory();
                factory.forConfiguration(configHelper.toConfiguration(configuration.getServerUrl())).forApplication(appId).validateApplicationId();
            }
            catch (IOException e) {
                // A failed remote check reports the IOException's message as the error text.
                response.addValidationError(new ValidationMessage(KEY, e.getMessage()));
            }
        }

        return response;
    }
}
