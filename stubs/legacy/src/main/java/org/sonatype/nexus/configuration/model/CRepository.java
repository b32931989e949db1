/*
 * Stand-in for the older host's configuration model: a repository.
 */
package org.sonatype.nexus.configuration.model;

/**
 * Only the id, provider role and hint and the type's own settings are held here; the host's
 * generated repository model also carries the name, the local and remote storage and the policy
 * settings.
 */
public class CRepository
{
  private String id;

  private String providerRole;

  private String providerHint;

  private Object externalConfiguration;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getProviderRole() {
    return providerRole;
  }

  public void setProviderRole(final String providerRole) {
    this.providerRole = providerRole;
  }

  public String getProviderHint() {
    return providerHint;
  }

  public void setProviderHint(final String providerHint) {
    this.providerHint = providerHint;
  }

  /**
   * The repository type's own settings, as an XML tree.
   */
  public Object getExternalConfiguration() {
    return externalConfiguration;
  }

  public void setExternalConfiguration(final Object externalConfiguration) {
    this.externalConfiguration = externalConfiguration;
  }
}
