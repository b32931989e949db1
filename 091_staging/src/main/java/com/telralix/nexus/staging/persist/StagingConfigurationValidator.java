/*
 * Extends the generic configuration validator for the staging Configuration model with two further
 * checks, one for a single profile and one for a profile order, each reading a
 * StagingValidationContext.
 */
package com.telralix.nexus.staging.persist;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.Configuration;

import java.util.List;

import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.configuration.validator.ConfigurationValidator;

public interface StagingConfigurationValidator
    extends ConfigurationValidator<Configuration>
{
    ValidationResponse validateProfile( StagingValidationContext ctx, CProfile settings, boolean isCreate );

    ValidationResponse validateProfileOrder( StagingValidationContext ctx, List<String> order );
}
