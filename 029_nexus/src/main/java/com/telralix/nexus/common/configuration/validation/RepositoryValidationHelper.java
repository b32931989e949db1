/*
 * Checks that the names a repository configuration points to (blob store, cleanup policies,
 * routing rule, group members and group writable member) exist, by looking each one up in the
 * injected stores. validateDependencies runs the checks in a fixed order, and every check writes
 * into one shared error list that becomes the ValidationResult. getErrorMessage then turns a
 * failed result into a single import message. If a checked section or field is absent, that check
 * is skipped silently, and only the blob store check throws instead of recording an error.
 * RepositoryValidationHelperFactory builds instances with the four lookup services.
 */
package com.telralix.nexus.common.configuration.validation;

import com.telralix.nexus.common.configuration.model.RepositoryConfigurationApplyXO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.cleanup.storage.CleanupPolicyStorage;
import org.sonatype.nexus.configuration.validation.MissingBlobStoreException;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;

/**
 * Helper class providing common repository validation logic.
 * 
 * Encapsulates validation rules for repository configurations including:
 * - Blob store existence
 * - Cleanup policy existence
 * - Routing rule existence
 * - Group repository member existence
 * - Group writable member existence and membership
 */
public class RepositoryValidationHelper {

  /**
   * These are keys into the two-level attributes map: the outer key names a section (storage,
   * cleanup, group) and the inner key names the field read from it.
   */
  private static final String STORAGE = "storage";
  private static final String BLOB_STORE_NAME = "blobStoreName";
  private static final String CLEANUP = "cleanup";
  private static final String POLICY_NAME = "policyName";
  private static final String GROUP = "group";
  private static final String MEMBER_NAMES = "memberNames";
  private static final String GROUP_WRITE_MEMBER = "groupWriteMember";

  /**
   * The validators only query these services and keep no state between calls, because the error
   * list is local to each validateDependencies call, so one instance can validate several
   * configurations.
   */
  private final BlobStoreManager blobStoreManager;
  private final CleanupPolicyStorage cleanupPolicyStorage;
  private final RoutingRuleStore routingRuleStore;
  private final RepositoryManager repositoryManager;

  public RepositoryValidationHelper(
      final BlobStoreManager blobStoreManager,
      final CleanupPolicyStorage cleanupPolicyStorage,
      final RoutingRuleStore routingRuleStore,
      final RepositoryManager repositoryManager) {
    this.blobStoreManager = blobStoreManager;
    this.cleanupPolicyStorage = cleanupPolicyStorage;
    this.routingRuleStore = routingRuleStore;
    this.repositoryManager = repositoryManager;
  }

  /**
   * Validates all repository configuration dependencies.
   * 
   * @param config the repository configuration to validate
   * @param shouldValidateBlobStore whether to validate blob store configuration
   * @return ValidationResult with validation status and errors
   */
  public ValidationResult validateDependencies(RepositoryConfigurationApplyXO config, boolean shouldValidateBlobStore) {
    // Messages from every check collect here, so a configuration with two missing cleanup policies
    // and an unknown routing rule yields three entries instead of stopping at the first.
    List<String> errors = new ArrayList<>();

    // Validate blob store (if requested)
    if (shouldValidateBlobStore) {
      // A missing blob store throws MissingBlobStoreException rather than adding an error, which
      // ends validation before the later checks run and returns no ValidationResult.
      validateBlobStore(config, errors);
    }

    // Validate cleanup policies
    validateCleanupPolicies(config, errors);

    // Validate routing rule
    validateRoutingRule(config, errors);

    // Validate group members
    validateGroupMembers(config, errors);

    // Validate group writable member
    validateGroupWritableMember(config, errors);

    // Validity comes only from whether the list is empty, and the same list instance is handed to
    // the result.
    return new ValidationResult(errors.isEmpty(), errors);
  }

  /**
   * Generates detailed error message for validation failures.
   * 
   * @param repositoryName the repository name
   * @param validationResult the validation result with errors
   * @return formatted error message with suggested actions
   */
  public String getErrorMessage(String repositoryName, ValidationResult validationResult) {
    // A valid result returns null, so callers must check before using the message.
    if (validationResult.isValid()) {
      return null;
    }

    StringBuilder errorList = new StringBuilder();
    for (String error : validationResult.getErrors()) {
      // Each error gets the prefix "- " and a trailing space, so errors A and B become "- A - B ",
      // which the format string joins directly to its own "- Suggested actions".
      errorList.append("- ").append(error).append(" ");
    }

    // For repository r1 with the single error "Routing rule 'x' does not exist", the first line
    // reads "Failed to import repository 'r1': - Routing rule 'x' does not exist - Suggested
    // actions:".
    return String.format(
        "Failed to import repository '%s': %s- Suggested actions:\n" +
            "Create missing configurations before importing repositories,\n" +
            "or update repository configuration to reference existing configurations",
        repositoryName,
        errorList);
  }

  /**
   * If the attributes, the storage section or blobStoreName are absent, there is nothing to check,
   * and the errors list is never written here.
   */
  private void validateBlobStore(RepositoryConfigurationApplyXO config, List<String> errors) {
    Map<String, Map<String, Object>> attributes = config.getAttributes();
    if (attributes == null) {
      return;
    }

    Map<String, Object> storage = attributes.get(STORAGE);
    if (storage == null) {
      return;
    }

    Object blobStoreNameObj = storage.get(BLOB_STORE_NAME);
    if (blobStoreNameObj == null) {
      return;
    }

    // toString accepts any value type, so a name that is not a string is looked up by its string
    // form.
    String blobStoreName = blobStoreNameObj.toString();
    if (blobStoreManager.get(blobStoreName) == null) {
      throw new MissingBlobStoreException(config.getEffectiveRepositoryName(), blobStoreName);
    }
  }

  private void validateCleanupPolicies(RepositoryConfigurationApplyXO config, List<String> errors) {
    Map<String, Map<String, Object>> attributes = config.getAttributes();
    if (attributes == null) {
      return;
    }

    Map<String, Object> cleanup = attributes.get(CLEANUP);
    if (cleanup == null) {
      return;
    }

    Object policyNameObj = cleanup.get(POLICY_NAME);
    if (policyNameObj == null) {
      return;
    }

    // Only a List value is examined, so a policyName given as a single string or any other type
    // gets no lookup.
    if (policyNameObj instanceof List) {
      @SuppressWarnings("unchecked")
      List<String> policyNames = (List<String>) policyNameObj;
      // Each missing name adds its own message, so a name listed twice produces two messages.
      for (String policyName : policyNames) {
        if (cleanupPolicyStorage.get(policyName) == null) {
          errors.add(String.format("Cleanup policy '%s' does not exist", policyName));
        }
      }
    }
  }

  private void validateRoutingRule(RepositoryConfigurationApplyXO config, List<String> errors) {
    String routingRuleName = config.getRoutingRule();
    if (routingRuleName == null) {
      return;
    }

    // Only a null routing rule is skipped; an empty string is still looked up.
    if (routingRuleStore.getByName(routingRuleName) == null) {
      errors.add(String.format("Routing rule '%s' does not exist", routingRuleName));
    }
  }

  private void validateGroupMembers(RepositoryConfigurationApplyXO config, List<String> errors) {
    Map<String, Map<String, Object>> attributes = config.getAttributes();
    if (attributes == null) {
      return;
    }

    Map<String, Object> group = attributes.get(GROUP);
    if (group == null) {
      return;
    }

    Object memberNamesObj = group.get(MEMBER_NAMES);
    if (memberNamesObj == null) {
      return;
    }

    // As with cleanup policies, only a List value is examined, and each unknown member gets its
    // own message.
    if (memberNamesObj instanceof List) {
      @SuppressWarnings("unchecked")
      List<String> memberNames = (List<String>) memberNamesObj;
      for (String memberName : memberNames) {
        if (!repositoryManager.exists(memberName)) {
          errors.add(String.format("Group member repository '%s' does not exist", memberName));
        }
      }
    }
  }

  private void validateGroupWritableMember(RepositoryConfigurationApplyXO config, List<String> errors) {
    Map<String, Map<String, Object>> attributes = config.getAttributes();
    if (attributes == null) {
      return;
    }

    Map<String, Object> group = attributes.get(GROUP);
    if (group == null) {
      return;
    }

    Object groupWriteMemberObj = group.get(GROUP_WRITE_MEMBER);
    if (groupWriteMemberObj == null) {
      return;
    }

    String groupWriteMember = groupWriteMemberObj.toString();

    // Validate repository exists (separate check)
    if (!repositoryManager.exists(groupWriteMember)) {
      errors.add(String.format("Group writable member repository '%s' does not exist", groupWriteMember));
      // Returning here means a writable member that does not exist is not also reported as outside
      // the member list, so it yields at most one message.
      return;
    }

    // Validate it's in the group members list (only if repository exists)
    Object memberNamesObj = group.get(MEMBER_NAMES);
    // If memberNames is absent or is not a List, the membership rule is not applied, and an
    // existing writable member is accepted on its own.
    if (memberNamesObj instanceof List) {
      @SuppressWarnings("unchecked")
      List<String> memberNames = (List<String>) memberNamesObj;

      // Membership uses List.contains, which is an exact, case-sensitive string match.
      if (!memberNames.contains(groupWriteMember)) {
        errors.add(
            String.format(
                "Group writable member '%s' must be included in group members list",
                groupWriteMember));
      }
    }
  }
}
