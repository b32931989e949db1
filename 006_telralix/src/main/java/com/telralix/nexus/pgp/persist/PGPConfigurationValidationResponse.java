/*
 * Validation response for the PGP configuration whose context hook supplies no context object.
 */
package com.telralix.nexus.pgp.persist;

import org.sonatype.configuration.validation.ValidationContext;
import org.sonatype.configuration.validation.ValidationResponse;

public class PGPConfigurationValidationResponse
    extends ValidationResponse{

    @Override
    protected ValidationContext doGetContext() {
        return null;
    }
    
}
