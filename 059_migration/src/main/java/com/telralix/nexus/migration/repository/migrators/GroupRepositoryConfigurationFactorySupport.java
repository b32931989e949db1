/*
 * Builds a group repository configuration: a fresh Configuration with the recipe name, the storage
 * content type flag and the group's member list.
 */
package com.telralix.nexus.migration.repository.migrators;

import java.util.Map;

import org.sonatype.nexus.repository.config.Configuration;

public abstract class GroupRepositoryConfigurationFactorySupport
    extends RepositoryConfigurationFactorySupport
{
  @Override
  public Configuration create(final Map<String, Object> input) {
    Configuration config = repositoryManager.newConfiguration();

    config.setRecipeName(getRecipeName());

    migrateContentTypeValidationConfiguration(config, input);
    migrateGroupConfiguration(config, input);

    return config;
  }

  /**
   * Migrate group specific configuration (such as member repositories).
   */
  protected void migrateGroupConfiguration(final Configuration config, final Map<String, Object> input) {
    // Member names are copied into group.memberNames as they are; a missing key stores null.
    config.attributes("group").set(MEMBER_NAMES, input.get(MEMBER_NAMES));
  }
}
