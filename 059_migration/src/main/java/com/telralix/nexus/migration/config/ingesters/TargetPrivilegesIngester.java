/*
 * Migrates the source server's repository-target privileges into repository-content-selector
 * privileges in the default authorization manager. ingest reads the privilege list, then works out
 * which repositories already exist and which the migration plan's PREPARE steps will create. It
 * deletes the current content-selector privileges on repositories being migrated, so they are
 * rebuilt from the source. Each incoming privilege is then skipped with a log message if its
 * repository is unknown, its format unsupported or its method unmapped. Otherwise it is updated in
 * place, looked up by cleaned name, or added as new.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.security.RepositorySelector;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.authz.AuthorizationManager;
import org.sonatype.nexus.security.authz.NoSuchAuthorizationManagerException;
import org.sonatype.nexus.security.privilege.NoSuchPrivilegeException;
import org.sonatype.nexus.security.privilege.Privilege;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(TargetPrivilegesIngester.NAME)
@Singleton
public class TargetPrivilegesIngester
    extends ConfigurationIngesterSupport
{
  public static final String NAME = "security.target-privileges";

  @VisibleForTesting
  public interface TargetPrivilegeEndpoint
      extends Endpoint<List<TargetPrivilegeXO>>
  {
  }

  /**
   * One source privilege. method holds the action string that toBread maps, and
   * repositoryTargetName becomes the content selector name after cleaning.
   */
  public record TargetPrivilegeXO(
    String id,
    String name,
    String description,
    String method,
    String repositoryId,
    String repositoryTargetName,
    String format)
  {
  }

  private final SecuritySystem securitySystem;

  private final MigrationService migrationService;

  private final RepositoryManager repositoryManager;

  @Inject
  public TargetPrivilegesIngester(
      final SecuritySystem securitySystem,
      final MigrationService migrationService,
      final RepositoryManager repositoryManager)
  {
    this.securitySystem = checkNotNull(securitySystem);
    this.migrationService = checkNotNull(migrationService);
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  public void ingest() {
    AuthorizationManager authorizationManager;
    try {
      // If this lookup fails, the whole step stops with IllegalStateException before anything is
      // read or changed.
      authorizationManager = securitySystem.getAuthorizationManager("default");
    }
    catch (NoSuchAuthorizationManagerException e) {
      throw new IllegalStateException("Unable to get authorization manager", e);
    }

    List<TargetPrivilegeXO> privileges =
        get(TargetPrivilegeEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    // remove the existing repository-content-selector privileges of the repositories being migrated
    Set<String> existingRepoIds = StreamSupport.stream(repositoryManager.browse().spliterator(), false)
        .map(Repository::getName)
        .collect(Collectors.toSet());
    // Repository ids come from PREPARE steps of type migration.repository, taken from the
    // repository key of each step's configuration; steps without that key are dropped.
    Set<String> migratingRepoIds = migrationService.getAssistant()
        .getPlan()
        .getSteps("PREPARE")
        .stream()
        .filter(step -> "migration.repository".equals(step.getType()))
        .map(Step::getConfiguration)
        .map(config -> config.get("repository"))
        .filter(Objects::nonNull)
        .map(Objects::toString)
        .collect(Collectors.toSet());
    // Deleting these first means privileges for migrated repositories are recreated from the
    // source rather than merged. Privileges on repositories outside the plan are left untouched.
    authorizationManager
        .listPrivileges()
        .stream()
        .filter(
            priv -> "repository-content-selector".equals(priv.getType()) &&
                migratingRepoIds.contains(priv.getProperties().get("repository")))
        .forEach(priv -> {
          authorizationManager.deletePrivilege(priv.getId());
        });

    // A privilege passes the repository check if its repository already exists here or is about to
    // be migrated.
    final Set<String> existingOrMigratingRepoIds = new HashSet<>(existingRepoIds);
    existingOrMigratingRepoIds.addAll(migratingRepoIds);

    for (TargetPrivilegeXO privilege : privileges) {
      // A null method yields a null action from toBread, so the privilege is skipped.
      String breadAction = toBread(privilege.method());
      String targetName = cleanName(privilege.repositoryTargetName());

      // A null or blank repositoryId skips this check entirely.
      if (!Strings2.isBlank(privilege.repositoryId()) &&
          !existingOrMigratingRepoIds.contains(privilege.repositoryId()))
      {
        String msg = String.format(
            "Privilege %s references a repository, %s, not being upgraded, will skip this privilege.",
            privilege.name(),
            privilege.repositoryId());
        log.warn(msg);
        StepContext.getCurrent().log(msg);
      }
      else if (!isValidFormat(privilege.format())) {
        log.warn(
            "Privilege {} is of an unsupported format {}, will skip this privilege.",
            privilege.name(),
            privilege.format());
        StepContext.getCurrent().log(
            "Privilege %s is of an unsupported format %s, will skip this privilege.",
            privilege.name(),
            privilege.format());
      }
      else if (breadAction == null) {
        log.warn(
            "Privilege {} contains an invalid method {}, will skip this privilege.",
            privilege.name(),
            privilege.method());
        StepContext.getCurrent().log(
            "Privilege %s contains an invalid method %s, will skip this privilege.",
            privilege.name(),
            privilege.method());
      }
      else {
        try {
          // The lookup uses the same cleaned name that updatePrivilege uses as the id. Clearing
          // the properties first drops stale keys, so only the three set in updatePrivilege
          // remain. If two source privileges clean to the same name, the later one overwrites the
          // earlier.
          Privilege priv = authorizationManager.getPrivilege(cleanName(privilege.name()));
          priv.getProperties().clear();
          updatePrivilege(priv, privilege, breadAction, targetName);
          authorizationManager.updatePrivilege(priv);
        }
        catch (NoSuchPrivilegeException e) {
          // Also reached for privileges deleted above, which are added again here.
          Privilege priv = new Privilege();
          updatePrivilege(priv, privilege, breadAction, targetName);
          authorizationManager.addPrivilege(priv);
        }
      }
    }
  }

  private void updatePrivilege(
      final Privilege newPriv,
      final TargetPrivilegeXO oldPriv,
      final String breadAction,
      final String targetName)
  {
    newPriv.setName(cleanName(oldPriv.name()));
    // Id and name are kept identical, which the lookup in ingest relies on.
    newPriv.setId(newPriv.getName());
    newPriv.setDescription(oldPriv.description());
    newPriv.setType("repository-content-selector");
    newPriv.addProperty("actions", breadAction);
    newPriv.addProperty("contentSelector", targetName);
    // A null repositoryId becomes the wildcard repository; the format part of the selector is
    // always the wildcard.
    newPriv
        .addProperty(
            "repository",
            RepositorySelector
                .fromNameAndFormat(oldPriv.repositoryId() != null ? oldPriv.repositoryId() : "*", "*")
                .toSelector());
  }

  /**
   * Matches the exact method string: update,read gives edit and create gives add. read,update, or
   * any other ordering or spacing, returns null and the privilege is skipped.
   */
  private String toBread(final String crud) {
    if (crud == null) {
      return null;
    }
    switch (crud) {
      case "read":
        return "read";
      case "create":
      case "create,read":
        return "add";
      case "update":
      case "update,read":
        return "edit";
      case "delete":
      case "delete,read":
        return "delete";
      default:
        return null;
    }
  }

  /**
   * Accepts a format that RepositoryTargetIngester knows either as a mapping key or as an already
   * valid name; null is rejected.
   */
  private boolean isValidFormat(final String format) {
    if (format != null &&
        (RepositoryTargetIngester.FORMAT_MAPPING.containsKey(format) ||
            RepositoryTargetIngester.VALID_FORMATS.contains(format)))
    {
      return true;
    }
    return false;
  }
}
