/*
 * Converts a Terraform group request into a repository configuration and adds the
 * requireAuthentication flag to the terraform attributes.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.rest.GroupRepositoryApiRequestToConfigurationConverter;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TerraformGroupRepositoryApiRequestToConfigurationConverter
        extends GroupRepositoryApiRequestToConfigurationConverter<TerraformGroupRepositoryApiRequest> {

  @Override
  public Configuration convert(TerraformGroupRepositoryApiRequest request) {
    Configuration configuration = super.convert(request);

    // The flag is written only when the request supplies it. When it is null nothing is set, and
    // the adapter then reports the auth checker's default.
    if (request.getTerraform() != null && request.getTerraform().getRequireAuthentication() != null) {
      configuration.attributes("terraform")
              .set("requireAuthentication", request.getTerraform().getRequireAuthentication());
    }

    return configuration;
  }
}
