/*
 * Imports and exports users stored under the "user_list" key of an instance configuration. On
 * import, each user entry is checked by the subclass's isValid rule and skipped if its id already
 * exists. Otherwise it is added to the security configuration together with the roles gathered
 * from all of its sources. Each entry yields exactly one status, and an exception fails only that
 * entry. Export writes every user from the security configuration into one list XO.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.UserConfigurationListXO;
import com.telralix.nexus.common.configuration.model.UserConfigurationXO;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authc.credential.PasswordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.config.SecurityConfiguration;

/**
 * Abstract base class for parsing user ConfigurationXO and converting it into User configurations
 */
public abstract class AbstractUserConfigurationSource
    extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(AbstractUserConfigurationSource.class);
  /**
   * Used for the existence check, for adding users and for exporting them.
   */
  protected final SecurityConfiguration securityConfiguration;
  /**
   * Passed to each user XO's toConfiguration.
   */
  protected final PasswordService passwordService;
  /**
   * Passed to each user XO's toConfiguration.
   */
  protected final SecretsService secretsService;

  public AbstractUserConfigurationSource(
      final SecurityConfiguration securityConfiguration,
      final PasswordService passwordService,
      final SecretsService secretsService)
  {
    this.securityConfiguration = securityConfiguration;
    this.passwordService = passwordService;
    this.secretsService = secretsService;
  }

  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    final UserConfigurationListXO userConfigurationListXO =
        (UserConfigurationListXO) instanceConfigurationXO.getConfigurationXO("user_list");

    // If there is no user section, nothing is applied and the result is an empty list.
    if (userConfigurationListXO != null) {
      return userConfigurationListXO.getUserConfigurationXOs().stream().flatMap(userXO -> {
        try {
          // Validity is checked before existence, so an invalid entry is reported as invalid even
          // if its id is already taken.
          if (!isValid(userXO)) {
            LOG.warn("Skipping invalid user configuration: {}", userXO.getId());
            return Stream.of(getNotAppliedStatus(": " + userXO.getId() + " (invalid configuration)"));
          }

          // Existing users are never overwritten; a matching id only yields a not-applied status.
          if (securityConfiguration.getUser(userXO.getId()) != null) {
            LOG.warn("Configuration already exists {}", userXO.getId());
            return Stream.of(getNotAppliedStatus(": " + userXO.getId() + " already exists"));
          }

          // The roles from every source are merged into one set; null or empty lists are skipped
          // and repeats are removed. For example, {src1:[a,b], src2:[b], src3:null} gives {a,b}.
          securityConfiguration.addUser(userXO.toConfiguration(passwordService, secretsService), userXO.getSourceRoleMap().values()
              .stream()
              .flatMap(sourceRoles ->
                  sourceRoles != null && !sourceRoles.isEmpty() ? sourceRoles.stream() : Stream.empty()
              )
              .collect(Collectors.toSet())
          );

          LOG.debug("Created user: {}", userXO.getId());
          return Stream.of(getAppliedStatus(": " + userXO.getId()));
        }
        catch (Exception e) {
          // The error is logged with its stack trace, and the exception message is put in the
          // failed status.
          LOG.error("Failed to create configuration: {}", userXO.getId(), e);
          return Stream.of(getFailedStatus(": " + userXO.getId() + " " + e.getMessage()));
        }
      }).toList();
    }

    return Collections.emptyList();
  }

  /**
   * The subclass's rule; a false result skips the entry without touching the security
   * configuration.
   */
  protected abstract boolean isValid(final UserConfigurationXO userXO);

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // The list XO is also given the security configuration itself, alongside the user list.
    instanceConfigurationXO.addConfigurationXO(
        UserConfigurationListXO.from(
            securityConfiguration.getUsers(),
            securityConfiguration
        )
    );
  }

  @Override
  public String getConfigurationTypeId() {
    // This id must match the key read in doApplyToInstance and the id the JSON deserializer looks
    // up.
    return "user_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return UserConfigurationListXO.class;
  }
}
