package com.telralix.nexus.migration.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.telralix.nexus.migration.client.model.RepositoryDetailXO;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.plan.StepContext;
import jakarta.inject.Inject;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.upgrade.plan.Dependency;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Base of the steps of a migration that work on repositories: the repositories chosen for the migration and, for a
 * step of one repository, its name and its detail read from the agent.
 */
public abstract class RepositoryStepSupport
    extends Step
{
  protected static final String MEMBER_NAMES = "memberNames";

  protected String repositoryName;

  protected List<String> selectedRepositories;

  protected RepositoryDetailXO repositoryDetail;

  protected RepositoryManager repositoryManager;

  @Inject
  public void setRepositoryManager(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  protected boolean isGroup() {
    return repositoryDetail != null && "group".equals(repositoryDetail.getType());
  }

  /**
   * A group whose members are neither migrated nor already here: it is not created.
   */
  protected boolean isEmptyGroup() {
    return isGroup() && getMemberNames().isEmpty();
  }

  @SuppressWarnings("unchecked")
  protected List<String> getMemberNames() {
    Object members = repositoryDetail.getAttributes().get(MEMBER_NAMES);
    return members instanceof List ? (List<String>) members : List.of();
  }

  /**
   * Keeps of a group's members those migrated with it (this step then waits for the member's dependency) and those
   * already in this server; the others are left out of the group.
   */
  protected void adjustGroupMembersAndDependencies(final Function<String, Dependency<Step>> memberDependency) {
    if (!isGroup()) {
      return;
    }
    List<String> members = new ArrayList<>();
    for (String member : getMemberNames()) {
      if (selectedRepositories.contains(member)) {
        members.add(member);
        dependencies.add(memberDependency.apply(member));
      }
      else if (repositoryManager.exists(member)) {
        members.add(member);
      }
      else {
        StepContext.getCurrent().log("Member %s of group %s is not upgraded, left out of the group", member,
            repositoryName);
      }
    }
    repositoryDetail.getAttributes().put(MEMBER_NAMES, members);
  }
}
