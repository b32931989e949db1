/*
 * Imports repository definitions from an instance configuration and exports the stored ones back.
 * On apply, doApplyToInstance reads the "repository_list" entry and puts non-group entries ahead
 * of group entries. For each entry it then checks the name, skips names that already exist and
 * validates dependencies. It then lets the injected modifier adjust the entry and creates it
 * through the repository manager, producing one status per entry. The only exception is a missing
 * blob store, which aborts the whole run. On export, applyToExport wraps every stored
 * configuration into a single list object.
 */
package com.telralix.nexus.common.configuration.source;

import com.telralix.nexus.common.configuration.model.AttributeSecretsHelper;
import com.telralix.nexus.common.configuration.model.RepositoryConfigurationApplyListXO;
import com.telralix.nexus.common.configuration.model.RepositoryConfigurationApplyXO;
import com.telralix.nexus.common.configuration.model.RepositoryConfigurationListXO;
import com.telralix.nexus.common.configuration.validation.RepositoryConfigurationValidator;
import com.telralix.nexus.common.configuration.validation.ValidationResult;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.configuration.validation.MissingBlobStoreException;
import org.sonatype.nexus.repository.config.ConfigurationStore;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class RepositoryConfigurationSource
    extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(RepositoryConfigurationSource.class);

  private final RepositoryManager repositoryManager;

  private final RoutingRuleStore routingRuleStore;

  /**
   * Runs on each entry after the dependency check and before conversion, so the validator sees the
   * entry as it was supplied, not as modified.
   */
  private final RepositoryConfigurationSourceModifier modifier;

  /**
   * Shared by both directions: import passes it to toConfiguration and export passes it to
   * RepositoryConfigurationListXO.from.
   */
  private final AttributeSecretsHelper attributeSecretsHelper;

  private final ConfigurationStore configurationStore;

  private final RepositoryConfigurationValidator validator;

  @Autowired
  public RepositoryConfigurationSource(
      final RepositoryManager repositoryManager,
      final RoutingRuleStore routingRuleStore,
      final RepositoryConfigurationSourceModifier modifier,
      final AttributeSecretsHelper attributeSecretsHelper,
      final ConfigurationStore configurationStore,
      final RepositoryConfigurationValidator validator)
  {
    this.repositoryManager = repositoryManager;
    this.routingRuleStore = routingRuleStore;
    this.modifier = modifier;
    this.attributeSecretsHelper = attributeSecretsHelper;
    this.configurationStore = configurationStore;
    this.validator = validator;
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // The cast relies on the registered XO type for this id being
    // RepositoryConfigurationApplyListXO; a null result means the document has no repository
    // section.
    RepositoryConfigurationApplyListXO deserializedRepositoryConfigurationXOList =
        (RepositoryConfigurationApplyListXO) instanceConfigurationXO.getConfigurationXO("repository_list");

    if (deserializedRepositoryConfigurationXOList != null) {
      // Boolean.compare orders false before true, so non-group entries come first. Stream sorting
      // of a list is stable, so [npm-group, a, b] becomes [a, b, npm-group]. Entries created
      // earlier in this same run therefore already exist when a group entry is validated and
      // created.
      return deserializedRepositoryConfigurationXOList.getRepositoryConfigurationXOs()
          .stream()
          // Non-group repositories first, group repositories (recipeName contains "-group") last
          .sorted((a, b) -> Boolean.compare(
              isGroupRepository(a),
              isGroupRepository(b)))
          .flatMap(repositoryConfigurationXO -> {
            try {
              String repositoryName = repositoryConfigurationXO.getEffectiveRepositoryName();

              // A missing name yields a not-applied status instead of a failure, and processing
              // continues with the next entry.
              if (repositoryName == null) {
                LOG.warn("Cannot create repository: repository name is null");
                return Stream.of(getNotAppliedStatus(": repository name is missing"));
              }

              // Existing repositories are never updated; a name clash is reported as not applied
              // and the entry is left untouched.
              if (repositoryManager.exists(repositoryName)) {
                LOG.warn("configuration already exists {}", repositoryName);
                return Stream.of(getNotAppliedStatus(": " + repositoryName + " already exists"));
              }

              // Validate repository dependencies
              ValidationResult validationResult = validator.validateDependencies(repositoryConfigurationXO);
              // When dependencies are invalid, nothing is modified or created for this entry and
              // its status is failed, carrying the validator's message.
              if (!validationResult.isValid()) {
                String errorMessage = validator.getErrorMessage(repositoryName, validationResult);
                LOG.error("Repository configuration validation failed: {}", errorMessage);
                return Stream.of(getFailedStatus(": " + errorMessage));
              }

              // The modifier mutates the entry in place, so the configuration built on the next
              // line reflects its changes.
              modifier.modify(repositoryConfigurationXO);
              // Create the repository
              repositoryManager.create(repositoryConfigurationXO.toConfiguration(routingRuleStore,
                      attributeSecretsHelper));
              // Applied statuses carry only the name, for example ": maven-releases".
              return Stream.of(getAppliedStatus(": " + repositoryName));
            }catch (MissingBlobStoreException e) {
              // Rethrowing lets this exception escape the stream and end the whole apply. Entries
              // later in the sorted order are not attempted, and statuses already gathered are not
              // returned from this method.
              throw e;
            }
            catch (IllegalArgumentException e) {
              String repositoryName = repositoryConfigurationXO.getEffectiveRepositoryName();
              LOG.error("Failed to create configuration: {}", repositoryName, e);
              return Stream.of(getFailedStatus(": " + repositoryName + " " + e.getMessage()));
            } catch (Exception e) {
              // Any other failure becomes a failed status for this entry alone, so the remaining
              // entries are still processed.
              String repositoryName = repositoryConfigurationXO.getEffectiveRepositoryName();
              LOG.error("Failed to create configuration: {}", repositoryName, e);
              return Stream.of(getFailedStatus(": " + repositoryName + " " + e.getMessage()));
            }
          })
          .toList();
    }

    return Collections.emptyList();
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    // Export reads from the configuration store rather than from the repository manager, and it
    // adds a RepositoryConfigurationListXO, not the apply-list type used on import.
    instanceConfigurationXO.addConfigurationXO(RepositoryConfigurationListXO.from(routingRuleStore,
        attributeSecretsHelper,
        configurationStore.list()));
  }

  @Override
  public String getConfigurationTypeId() {
    // Must equal the key read in doApplyToInstance, or the import would find nothing.
    return "repository_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    // Used to deserialize the section on import, which is why it is the apply-list type and not
    // the export list type.
    return RepositoryConfigurationApplyListXO.class;
  }

  /**
   * Checks if a repository configuration is a group repository by examining the recipe name.
   * Group repositories have recipe names that contain "-group" (e.g., "maven2-group", "npm-group", "nuget-group").
   *
   * @param config the repository configuration to check
   * @return true if this is a group repository, false otherwise
   */
  private boolean isGroupRepository(RepositoryConfigurationApplyXO config) {
    // Matches the substring anywhere in the recipe name: "maven2-group" is true and
    // "maven2-hosted" is false.
    return config.getRecipeName().contains("-group");
  }
}
