/*
 * Stand-in for the host's group facet: the members named by group.memberNames (existing ones, in order; a
 * member must be of the group's format), and the cache controller of what the group merges (1440 minutes).
 */
package org.sonatype.nexus.repository.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.cache.RepositoryCacheInvalidationService;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.validation.ConstraintViolationFactory;

public class GroupFacetImpl
    extends FacetSupport
    implements GroupFacet
{
  private final RepositoryManager repositoryManager;

  private final Type groupType;

  protected CacheController cacheController;

  private List<String> memberNames = List.of();

  /**
   * The violation factory and cache invalidation service are accepted but ignored in this stub.
   * The host's facet reports a missing or wrong-format member through the violation factory, as a
   * constraint violation, where this stub throws IllegalArgumentException from doValidate.
   */
  public GroupFacetImpl(
      final RepositoryManager repositoryManager,
      final ConstraintViolationFactory constraintViolationFactory,
      final Type groupType,
      final RepositoryCacheInvalidationService repositoryCacheInvalidationService)
  {
    this.repositoryManager = repositoryManager;
    this.groupType = groupType;
  }

  @Override
  protected void doValidate(final Configuration configuration) throws Exception {
    for (String name : names(configuration)) {
      Repository member = repositoryManager.get(name);
      if (member == null) {
        throw new IllegalArgumentException("Group member " + name + " does not exist");
      }
      if (!member.getFormat().equals(getRepository().getFormat())) {
        throw new IllegalArgumentException("Group member " + name + " is not of format " + getRepository().getFormat());
      }
      if (name.equals(configuration.getRepositoryName())) {
        throw new IllegalArgumentException("A group cannot be its own member");
      }
    }
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    memberNames = names(configuration);
    cacheController = new CacheController(1440, null);
  }

  @SuppressWarnings("unchecked")
  private static List<String> names(final Configuration configuration) {
    Object names = configuration.attributes("group").get("memberNames");
    return names instanceof Collection ? new ArrayList<>((Collection<String>) names) : List.of();
  }

  @Override
  public boolean member(final Repository repository) {
    return memberNames.contains(repository.getName());
  }

  @Override
  public List<Repository> members() {
    List<Repository> members = new ArrayList<>();
    for (String name : memberNames) {
      Repository member = repositoryManager.get(name);
      if (member != null) {
        members.add(member);
      }
    }
    return members;
  }

  /**
   * Notes merged content as made now.
   */
  @Override
  public void maintainCacheInfo(final AttributesMap attributes) {
    attributes.set(CacheInfo.class, cacheController.current());
  }

  /**
   * Merged content is stale once older than the group's cache age.
   */
  public boolean isStale(final Content content) {
    return cacheController.isStale(content.getAttributes().get(CacheInfo.class));
  }

  /**
   * The members, and the members of member groups, that are not groups themselves (each once, in order).
   */
  public List<Repository> leafMembers() {
    List<Repository> leaves = new ArrayList<>();
    for (Repository member : members()) {
      if (isGroup(member)) {
        member.facet(GroupFacetImpl.class).leafMembers().stream().filter(leaf -> !leaves.contains(leaf))
            .forEach(leaves::add);
      }
      else if (!leaves.contains(member)) {
        leaves.add(member);
      }
    }
    return leaves;
  }

  /**
   * Makes all merged content of this group stale.
   */
  public void invalidateGroupCaches() {
    cacheController.invalidateCache();
  }

  protected boolean isGroup(final Repository repository) {
    return groupType.equals(repository.getType());
  }
}
