/*
 * Stand-in for the host's anonymous access manager: holds the anonymous configuration in memory (on, as user
 * "anonymous" of the default realm, at start), kept in the document store.
 */
package org.sonatype.nexus.security.anonymous;

import org.sonatype.nexus.internal.security.anonymous.AnonymousConfigurationData;
import org.sonatype.nexus.security.internal.AuthenticatingRealmImpl;
import org.springframework.stereotype.Component;

@Component
public class AnonymousManager
{
  private AnonymousConfiguration configuration;

  public AnonymousManager() {
    AnonymousConfiguration initial = new AnonymousConfigurationData();
    initial.setEnabled(true);
    initial.setUserId("anonymous");
    initial.setRealmName(AuthenticatingRealmImpl.NAME);
    this.configuration = initial;
  }

  public AnonymousConfiguration newConfiguration() {
    return new AnonymousConfigurationData();
  }

  public synchronized boolean isEnabled() {
    return configuration.isEnabled();
  }

  public synchronized AnonymousConfiguration getConfiguration() {
    return copy(configuration);
  }

  public synchronized void setConfiguration(final AnonymousConfiguration configuration) {
    this.configuration = copy(configuration);
    if (documents != null) {
      documents.save(KIND, KIND, this.configuration);
    }
  }

  private static final String KIND = "anonymous";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept configuration.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public synchronized void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    documents.read(KIND, KIND, AnonymousConfigurationData.class).ifPresent(kept -> configuration = kept);
    this.documents = documents;
  }

  private static AnonymousConfiguration copy(final AnonymousConfiguration source) {
    AnonymousConfiguration copy = new AnonymousConfigurationData();
    copy.setEnabled(source.isEnabled());
    copy.setUserId(source.getUserId());
    copy.setRealmName(source.getRealmName());
    return copy;
  }
}
