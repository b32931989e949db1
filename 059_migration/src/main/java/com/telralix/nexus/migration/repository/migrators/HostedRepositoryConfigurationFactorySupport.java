/*
 * Builds a hosted repository configuration: a fresh Configuration with the recipe name, then the
 * content type flag and the write policy, both written under storage.
 */
package com.telralix.nexus.migration.repository.migrators;

import java.util.Map;

import org.sonatype.nexus.repository.config.Configuration;

public abstract class HostedRepositoryConfigurationFactorySupport
    extends RepositoryConfigurationFactorySupport
{
  @Override
  public Configuration create(final Map<String, Object> input) {
    Configuration config = repositoryManager.newConfiguration();

    config.setRecipeName(getRecipeName());

    migrateContentTypeValidationConfiguration(config, input);
    migrateWritePolicyConfiguration(config, input);

    return config;
  }

  /**
   * Migrate write policy.
   */
  protected void migrateWritePolicyConfiguration(final Configuration config, final Map<String, Object> input) {
    // Source values allow-write, allow-write-once and read-only become ALLOW, ALLOW_ONCE and DENY;
    // any other or missing value stores null.
    config.attributes("storage").set("writePolicy", WRITE_POLICY_MAP.get(input.get("writePolicy")));
  }
}
