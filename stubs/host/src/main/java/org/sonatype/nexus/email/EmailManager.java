/*
 * Stand-in for the host's e-mail manager: holds the e-mail configuration in memory (off, localhost:25, at
 * start), kept in the document store; a plain password given with a configuration is stored as a secret. It sends no mail.
 */
package org.sonatype.nexus.email;

import javax.annotation.Nullable;

import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.internal.email.EmailConfigurationData;
import org.springframework.stereotype.Component;

@Component
public class EmailManager
{
  private final SecretsService secretsService;

  private EmailConfiguration configuration;

  public EmailManager(final SecretsService secretsService) {
    this.secretsService = secretsService;
    EmailConfiguration initial = new EmailConfigurationData();
    initial.setHost("localhost");
    initial.setPort(25);
    initial.setFromAddress("nexus@example.org");
    this.configuration = initial;
  }

  public EmailConfiguration newConfiguration() {
    return new EmailConfigurationData();
  }

  public synchronized EmailConfiguration getConfiguration() {
    return configuration;
  }

  public synchronized void setConfiguration(final EmailConfiguration configuration, @Nullable final String password) {
    if (configuration.getPassword() == null && password != null) {
      configuration.setPassword(secretsService.encrypt("email", password.toCharArray(), null));
    }
    this.configuration = configuration;
    if (documents != null) {
      documents.save(KIND, KIND, configuration);
    }
  }

  private static final String KIND = "email";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept configuration.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public synchronized void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    documents.read(KIND, KIND, EmailConfigurationData.class).ifPresent(kept -> configuration = kept);
    this.documents = documents;
  }
}
