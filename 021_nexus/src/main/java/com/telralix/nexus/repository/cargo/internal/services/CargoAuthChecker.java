package com.telralix.nexus.repository.cargo.internal.services;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.view.Context;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Decides whether a cargo repository tells cargo that authentication is required ("auth-required" in its
 * config.json): the repository's "cargo" attribute "requireAuthentication", else the setting
 * nexus.cargo.requireAuthentication.
 */
@Component
@Singleton
public class CargoAuthChecker
{
  private final boolean requireAuthenticationDefault;

  @Inject
  public CargoAuthChecker(
      @Value("${nexus.cargo.requireAuthentication:true}") final boolean requireAuthenticationDefault)
  {
    this.requireAuthenticationDefault = requireAuthenticationDefault;
  }

  public boolean isRequiredAuthentication(final Context context) {
    Boolean requireAuthentication = context.getRepository().getConfiguration().attributes("cargo")
        .get("requireAuthentication", Boolean.class);
    return requireAuthentication != null ? requireAuthentication : requireAuthenticationDefault;
  }
}
