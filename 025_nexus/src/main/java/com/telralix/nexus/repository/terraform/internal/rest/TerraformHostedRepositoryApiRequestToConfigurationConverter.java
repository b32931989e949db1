/*
 * Converts a Terraform hosted request into a repository configuration and copies the signing key
 * pair and passphrase into the terraformSigning attributes.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.rest.api.HostedRepositoryApiRequestToConfigurationConverter;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TerraformHostedRepositoryApiRequestToConfigurationConverter
    extends HostedRepositoryApiRequestToConfigurationConverter<TerraformHostedRepositoryApiRequest>
{
  @Override
  public Configuration convert(final TerraformHostedRepositoryApiRequest request) {
    Configuration configuration = super.convert(request);

    // Requires non-null signing attributes, as the request's NotNull constraint demands; a null
    // value here would throw NullPointerException at getKeypair.
    TerraformSigningAttributes terraformSigning = request.getTerraformSigning();
    configuration.attributes("terraformSigning").set("keypair", terraformSigning.getKeypair());
    configuration.attributes("terraformSigning").set("passphrase", terraformSigning.getPassphrase());

    return configuration;
  }
}
