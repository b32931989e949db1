/*
 * Registers a user export/import source as a Spring singleton. It loads only when the edition
 * condition holds and the property nexus.user.configuration.source.enabled is exactly "true". It
 * passes its three security services up to AbstractUserConfigurationSource and narrows that base
 * class's isValid check to users that carry an encrypted password.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.model.UserConfigurationXO;

import org.apache.shiro.authc.credential.PasswordService;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Export/import users.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
@ConditionalOnProperty(value = "nexus.user.configuration.source.enabled", havingValue = "true")
public class UserConfigurationSource
    extends AbstractUserConfigurationSource
{
  @Autowired
  public UserConfigurationSource(
      final SecurityConfiguration securityConfiguration,
      final PasswordService passwordService,
      final SecretsService secretsService)
  {
    super(securityConfiguration, passwordService, secretsService);
  }

  /**
   * A user is valid only when it has a non-empty encrypted password.
   */
  @Override
  protected boolean isValid(UserConfigurationXO userConfigurationXO)
  {
    // Null and empty strings both count as missing, so a user whose encryptedPassword is "" is
    // rejected just like one without the field. A value made only of whitespace still passes.
    if (userConfigurationXO.getEncryptedPassword() != null && !userConfigurationXO.getEncryptedPassword().isEmpty()) {
      return true;
    }

    return false;
  }
}
