/*
 * Decides whether a request to a terraform repository must be authenticated, by combining two
 * configured settings with the repository's own attributes. Both settings come from properties and
 * are false when unset. The override forces authentication for every repository. Without it, a
 * requireAuthentication value under the repository's terraform attributes wins, and the configured
 * default fills in where that value is absent.
 */
package com.telralix.nexus.repository.terraform.internal.services;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class TerraformAuthChecker
{
  public static final String TERRAFORM = "terraform";

  public static final String REQUIRE_AUTHENTICATION = "requireAuthentication";

  private final Boolean requireAuthenticationDefault;

  private final Boolean requireAuthenticationOverride;

  @Inject
  public TerraformAuthChecker(
      @Value("${nexus.terraform.requireAuthentication.defaultValue:false}") final Boolean requireAuthenticationDefault,
      @Value("${nexus.terraform.requireAuthentication.override:false}") final Boolean requireAuthenticationOverride)
  {
    this.requireAuthenticationDefault = requireAuthenticationDefault;
    this.requireAuthenticationOverride = requireAuthenticationOverride;
  }

  public Boolean getRequireAuthenticationDefault() {
    return requireAuthenticationDefault;
  }

  public boolean isRequiredAuthentication(final Context context) {
    // The override is checked first, so a repository that sets requireAuthentication to false
    // still needs authentication when the override is on.
    if (isRequireAuthenticationOverride()) {
      return true;
    }
    NestedAttributesMap terraformAttributes = context.getRepository().getConfiguration()
        .attributes(TERRAFORM);
    // A repository with no terraform attribute section gets the configured default.
    if (terraformAttributes == null) {
      return requireAuthenticationDefault;
    }
    Boolean requireAuth = terraformAttributes.get(REQUIRE_AUTHENTICATION, Boolean.class);
    // With the default and the override both false, a repository value of true yields true, and a
    // missing value yields false.
    return requireAuth == null ? requireAuthenticationDefault : requireAuth;
  }

  public boolean isRequireAuthenticationOverride() {
    return requireAuthenticationOverride;
  }
}
