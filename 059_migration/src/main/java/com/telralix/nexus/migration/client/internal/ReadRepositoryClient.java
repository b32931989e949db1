/*
 * Builds the list of repositories offered for migration, each with a supported flag and a status
 * message. `read` fetches repository summaries through `client.get(assistant)` and checks each one
 * against a fixed series of tests: the remote's own support flag, the migration manager's format
 * and type rules, whether every member of a group is unsupported, and whether a repository with
 * the same id already exists locally. Checking group members needs one detail lookup per member,
 * done recursively for nested groups. Those lookups go through `get`, which stores each result in
 * `cache`; entries are only ever added, so they last for the life of the instance, across `read`
 * calls.
 */
package com.telralix.nexus.migration.client.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.RepositoryClient;
import com.telralix.nexus.migration.client.model.RepositoryDetailXO;
import com.telralix.nexus.migration.client.model.RepositorySummaryXO;
import com.telralix.nexus.migration.repository.RepositoryMigrationManager;
import com.telralix.nexus.migration.ui.RepositoryXO;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.manager.RepositoryManager;

public class ReadRepositoryClient
    extends ComponentSupport
{
  private static final String REMOTE_UNSUPPORTED = "Remote unsupported.";
  private static final String REPOSITORY_ALREADY_EXISTS = "Repository already exists.";
  private static final String UNSUPPORTED_REPOSITORY = "Unsupported repository.";
  private static final String ALL_MEMBERS_UNSUPPORTED = "All members of group repository are unsupported.";

  private final RepositoryClient client;

  private final MigrationAssistant assistant;

  private final RepositoryManager repositoryManager;

  private final RepositoryMigrationManager repositoryMigrationManager;

  /**
   * Detail lookups keyed by repository id; a member shared by several groups is fetched from the
   * client only once.
   */
  private final Map<String, RepositoryDetailXO> cache = new HashMap<String, RepositoryDetailXO>();

  public ReadRepositoryClient(final RepositoryClient client, final MigrationAssistant assistant,
      final RepositoryManager repositoryManager, final RepositoryMigrationManager repositoryMigrationManager)
  {
    this.client = Preconditions.checkNotNull(client);
    this.assistant = Preconditions.checkNotNull(assistant);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.repositoryMigrationManager = Preconditions.checkNotNull(repositoryMigrationManager);
  }

  public List<RepositoryXO> read() {
    log.debug("Retrieving repositories from NXRM2");
    Iterable<RepositorySummaryXO> repos = client.get(assistant);

    // We have to process every repository. We need to know for each repository if it's migratable or not and, if not,
    // why.
    // For groups, the support of the members is calculated recursively.
    return StreamSupport.stream(repos.spliterator(), false).map(repo -> {
      log.trace("Calculating summary for repository {}", repo.getId());
      boolean supported = true;
      // Stays "Ready" with `supported` true only if none of the tests below matches.
      String status = "Ready";
      // The tests run in order and the first match sets the status. For example, a group that also
      // exists locally but whose members are all unsupported reports ALL_MEMBERS_UNSUPPORTED, not
      // REPOSITORY_ALREADY_EXISTS.
      if (repo.isSupported()) {
        if (!repositoryMigrationManager.isSupported(repo.getFormat(), repo.getType(), repo.getMemberRepositoryIds())) {
          supported = false;
          status = UNSUPPORTED_REPOSITORY;
        }
        else if (isGroup(repo.getType()) && allUnsupported(flattenedMembersSupport(repo.getMemberRepositoryIds()))) {
          supported = false;
          status = ALL_MEMBERS_UNSUPPORTED;
        }
        else if (repositoryManager.exists(repo.getId())) {
          supported = false;
          status = REPOSITORY_ALREADY_EXISTS;
        }
      }
      else {
        supported = false;
        // Uses the reason supplied by the remote when there is one, and otherwise the generic
        // REMOTE_UNSUPPORTED text.
        status = repo.getUnsupportedReason() != null ? repo.getUnsupportedReason() : REMOTE_UNSUPPORTED;
      }
      if (!supported) {
        log.trace("Unsupported repository: {} '{}'", repo.getId(), status);
      }
      return new RepositoryXO(repo.getName(), repo.getId(), repo.getType(), repo.getFormat(), supported, status);
    }).toList();
  }

  /**
   * Checks `containsKey` rather than testing the value for null, so whatever the client returned
   * for an id, null included, is reused on later lookups.
   */
  private RepositoryDetailXO get(final String repositoryId) {
    if (cache.containsKey(repositoryId)) {
      log.trace("Cached hit for {}", repositoryId);
      return cache.get(repositoryId);
    }
    log.trace("Cache miss for {}", repositoryId);
    RepositoryDetailXO detail = client.get(assistant, repositoryId);
    cache.put(repositoryId, detail);
    return detail;
  }

  private boolean allUnsupported(final List<Boolean> groupMemberSupport) {
    // True when no element is true. An empty list also gives true, which callers treat as "every
    // member unsupported".
    return StreamSupport.stream(groupMemberSupport.spliterator(), false).allMatch(e -> !e);
  }

  private List<Boolean> flattenedMembersSupport(final List<String> memberIds) {
    // Yields one Boolean per direct member. Example: group G has members [A, H], and H is a group
    // with members [B, C]. If A and B are unsupported and C is supported, then H flattens to
    // [false, true], which is not all unsupported, so H counts as true and G's list is [false,
    // true].
    return StreamSupport.stream(memberIds.spliterator(), false).map(memberId -> {
      RepositoryDetailXO detail = get(memberId);
      if (isGroup(detail.getType())) {
        // a nested group counts as supported if any of its members is
        return !allUnsupported(flattenedMembersSupport(getMembers(memberId)));
      }
      else if (memberSupported(memberId)) {
        return true;
      }
      return false;
    }).toList();
  }

  @SuppressWarnings("unchecked")
  private List<String> getMembers(final String memberId) {
    RepositoryDetailXO detail = get(memberId);
    if (isGroup(detail.getType()) && detail.getAttributes() != null) {
      // The attribute value is cast without checking, so the remote is expected to send a list of
      // strings here.
      return (List<String>) detail.getAttributes().get("memberNames");
    }
    // A non-group, or a group without attributes, has no members here. The caller then sees an
    // empty list and treats the nested group as unsupported.
    return Collections.emptyList();
  }

  /**
   * Leaf members are judged only by the support flag on the remote detail. The migration manager's
   * format and type check is not applied to them.
   */
  private boolean memberSupported(final String memberId) {
    RepositoryDetailXO detail = get(memberId);
    return detail.isSupported();
  }

  /**
   * Exact, case-sensitive match on "group"; a null type gives false.
   */
  private static boolean isGroup(String type) {
    return "group".equals(type);
  }
}
