/*
 * Overrides the context factory of ValidationResponse so its context is a StagingValidationContext
 * rather than the base one.
 */
package com.telralix.nexus.staging.persist;

import org.sonatype.configuration.validation.ValidationContext;
import org.sonatype.configuration.validation.ValidationResponse;

public class StagingValidationResponse extends ValidationResponse
{

    @Override
    protected ValidationContext doGetContext()
    {
        return new StagingValidationContext();
    }

}
