/*
 * Reads the source server's email settings from the system.email endpoint and copies them into a
 * new EmailConfiguration, which is then saved through EmailManager together with the password. The
 * hostname, port and sender address must be present. The SSL, STARTTLS and trust-store flags are
 * copied or derived. The configuration is switched on only when it differs from the placeholder
 * defaults.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.email.EmailConfiguration;
import org.sonatype.nexus.email.EmailManager;
import org.sonatype.nexus.security.PasswordHelper;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(SystemEmailIngester.NAME)
@Singleton
public class SystemEmailIngester
    extends ConfigurationIngesterSupport
{
  public static final String NAME = "system.email";

  @VisibleForTesting
  public interface SystemEmailEndpoint
      extends Endpoint<EmailXO>
  {
  }

  /**
   * Shape of the email settings as the endpoint returns them; port is boxed, so a missing value
   * arrives as null and is rejected in ingest.
   */
  @VisibleForTesting
  public record EmailXO(
    String hostname,
    Integer port,
    String username,
    String password,
    String fromAddress,
    boolean sslEnabled,
    boolean useNexusTrustStore,
    boolean tlsEnabled,
    boolean debug,
    boolean checkServerIdentity)
  {
  }

  private final EmailManager emailManager;

  private final PasswordHelper passwordHelper;

  @Inject
  public SystemEmailIngester(
      final EmailManager emailManager,
      final PasswordHelper passwordHelper)
  {
    this.emailManager = checkNotNull(emailManager);
    this.passwordHelper = checkNotNull(passwordHelper);
  }

  @Override
  public void ingest() {
    EmailXO config = get(SystemEmailEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    // Each of these three throws NullPointerException when absent, before any configuration is
    // built or saved.
    String hostname = checkNotNull(config.hostname());
    Integer port = checkNotNull(config.port());
    String fromAddress = checkNotNull(config.fromAddress());

    EmailConfiguration emailConfiguration = emailManager.newConfiguration();
    emailConfiguration.setHost(hostname);
    emailConfiguration.setPort(port);
    emailConfiguration.setUsername(config.username());
    emailConfiguration.setFromAddress(fromAddress);
    // The sslEnabled flag drives both SSL-on-connect here and the server identity check below.
    emailConfiguration.setSslOnConnectEnabled(config.sslEnabled());

    boolean useSsl = config.sslEnabled();
    boolean checkServerIdentity = config.checkServerIdentity();
    // Server identity checking ends up on only when SSL and identity checking are
    // both enabled. Either one false leaves it off.
    boolean checkEnabled = useSsl && checkServerIdentity;
    emailConfiguration.setSslCheckServerIdentityEnabled(useSsl && checkEnabled);
    emailConfiguration.setNexusTrustStoreEnabled(config.useNexusTrustStore());

    emailConfiguration.setStartTlsEnabled(config.tlsEnabled());
    // STARTTLS is never made mandatory, whatever the source flags say.
    emailConfiguration.setStartTlsRequired(false);

    // only enabled when the settings differ from the defaults
    emailConfiguration.setEnabled(!"smtp-host".equals(hostname) ||
        !Integer.valueOf(25).equals(port) ||
        !"smtp-username".equals(config.username()));

    // The password travels separately from the configuration, passed through
    // passwordHelper.tryDecrypt first. Because of the enabled rule above, host smtp-host, port 25
    // and username smtp-username are saved disabled. Changing only the port, say to 587, or
    // leaving the username null saves them enabled.
    emailManager.setConfiguration(emailConfiguration, passwordHelper.tryDecrypt(config.password()));
  }
}
