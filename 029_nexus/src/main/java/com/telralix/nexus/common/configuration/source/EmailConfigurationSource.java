/*
 * Moves SMTP email settings between instances. Export wraps the email manager's current
 * configuration using the secrets service. Import converts the supplied entry back with
 * configuration encryption, then passes it and its decrypted password to the email manager. Import
 * refuses to replace settings that are already enabled on the target. In that case it returns a
 * single failed status describing the existing server, and this check runs before anything is
 * written. With no email entry, import returns an empty list.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.ConfigurationEncryption;
import com.telralix.nexus.common.configuration.model.EmailConfigurationXO;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.ApplyStatus;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.email.EmailConfiguration;
import org.sonatype.nexus.email.EmailManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class EmailConfigurationSource extends AbstractConfigurationSource {

  private static final Logger LOG = LoggerFactory.getLogger(EmailConfigurationSource.class);
  private final EmailManager emailManager;
  private final ConfigurationEncryption configurationEncryption;
  private final SecretsService secretsService;

  @Autowired
  public EmailConfigurationSource(
      final EmailManager emailManager,
      final ConfigurationEncryption configurationEncryption,
      final SecretsService secretsService) {
    this.emailManager = emailManager;
    this.configurationEncryption = configurationEncryption;
    this.secretsService = secretsService;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    EmailConfigurationXO emailConfigurationXO = (EmailConfigurationXO) instanceConfigurationXO.getConfigurationXO(
        getConfigurationTypeId());

    if (emailConfigurationXO != null) {
      // Check for existing configuration before attempting import
      ApplyStatusXO validationError = validateNoExistingConfiguration();
      if (validationError != null) {
        return List.of(validationError);
      }

      // Conversion has to happen before the password can be read, because the password comes out
      // of the converted configuration in encrypted form.
      EmailConfiguration emailConfiguration = emailConfigurationXO.toConfiguration(configurationEncryption);

      // The decrypted characters become a plain String for the manager. A configuration with no
      // password passes null instead of calling decrypt.
      String password = emailConfiguration.getPassword() == null
          ? null
          : String.valueOf(emailConfiguration.getPassword().decrypt());

      // The configuration and the plaintext password are passed to the manager as separate
      // arguments.
      emailManager.setConfiguration(emailConfiguration, password);

      // A null detail gives an applied status with no suffix text.
      return List.of(getAppliedStatus(null));
    }

    return Collections.emptyList();
  }

  /**
   * Validates that no Email configuration already exists on the target instance.
   * Returns an error status if configuration exists, null otherwise.
   */
  private ApplyStatusXO validateNoExistingConfiguration() {
    // Only an existing configuration that is enabled blocks the import. A null one or a disabled
    // one lets the import proceed and overwrite it.
    EmailConfiguration existingConfig = emailManager.getConfiguration();
    if (existingConfig != null && existingConfig.isEnabled()) {
      String summary = buildEmailSummary(existingConfig);
      String errorMessage = String.format(
          "Email configuration already exists on target instance. "
          + "Existing configuration: %s. "
          + "To proceed with migration, remove existing Email configuration from target first.",
          summary);
      LOG.warn("Attempted to import Email configuration but configuration already exists: {}", summary);
      // Tagged with the "email" type id and FAILED, and returned to the caller as the only status.
      return ApplyStatusXO.from(getConfigurationTypeId(), errorMessage, ApplyStatus.FAILED);
    }
    return null;
  }

  /**
   * Builds a human-readable summary of the existing Email configuration.
   */
  private String buildEmailSummary(final EmailConfiguration configuration) {
    if (configuration == null) {
      return "SMTP server (details unavailable)";
    }

    // Missing parts get placeholders. For example, a null host with port 587 gives "SMTP server at
    // unknown:587".
    String host = configuration.getHost() != null ? configuration.getHost() : "unknown";
    int port = configuration.getPort();

    return String.format("SMTP server at %s:%d", host, port);
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO configurationExportXO) {
    // Export adds an entry on every call, whatever state the email manager's configuration is in.
    configurationExportXO.addConfigurationXO(
        EmailConfigurationXO.from(emailManager.getConfiguration(), secretsService));
  }

  @Override
  public String getConfigurationTypeId() {
    return "email";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return EmailConfigurationXO.class;
  }
}
