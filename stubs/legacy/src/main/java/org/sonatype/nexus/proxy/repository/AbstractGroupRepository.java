/*
 * Stand-in for the older host's repository API: base of the groups. Serves an item from its own
 * local storage, else from the first member (in order) holding it.
 */
package org.sonatype.nexus.proxy.repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

public abstract class AbstractGroupRepository
    extends AbstractRepository
    implements GroupRepository
{
  @Inject
  private RepositoryRegistry repositoryRegistry;

  private final List<String> memberRepositoryIds = new ArrayList<>();

  @Override
  public synchronized List<String> getMemberRepositoryIds() {
    return new ArrayList<>(memberRepositoryIds);
  }

  /**
   * Members must exist, hold compatible content and not be this group.
   */
  @Override
  public synchronized void setMemberRepositoryIds(final List<String> repositoryIds)
      throws NoSuchRepositoryException, InvalidGroupingException
  {
    for (String id : repositoryIds) {
      checkMember(id);
    }
    memberRepositoryIds.clear();
    memberRepositoryIds.addAll(repositoryIds);
  }

  @Override
  public synchronized void addMemberRepositoryId(final String repositoryId)
      throws NoSuchRepositoryException, InvalidGroupingException
  {
    checkMember(repositoryId);
    if (!memberRepositoryIds.contains(repositoryId)) {
      memberRepositoryIds.add(repositoryId);
    }
  }

  private void checkMember(final String repositoryId) throws NoSuchRepositoryException, InvalidGroupingException {
    Repository member = repositoryRegistry.getRepository(repositoryId);
    if (member == this || !isCompatible(member)) {
      throw new InvalidGroupingException("Repository " + repositoryId + " can't be a member of group " + getId());
    }
  }

  /**
   * The members still known to the registry.
   */
  @Override
  public List<Repository> getMemberRepositories() {
    List<Repository> result = new ArrayList<>();
    for (String id : getMemberRepositoryIds()) {
      try {
        result.add(repositoryRegistry.getRepository(id));
      }
      catch (NoSuchRepositoryException e) {
        getLogger().warn("Member {} of group {} is gone", id, getId());
      }
    }
    return result;
  }

  @Override
  public List<Repository> getTransitiveMemberRepositories() {
    Set<Repository> result = new LinkedHashSet<>();
    collectMembers(this, result, new LinkedHashSet<>());
    return new ArrayList<>(result);
  }

  private static void collectMembers(final GroupRepository group, final Set<Repository> result,
                                     final Set<String> visited)
  {
    if (!visited.add(group.getId())) {
      return;
    }
    for (Repository member : group.getMemberRepositories()) {
      GroupRepository memberGroup = member.adaptToFacet(GroupRepository.class);
      if (memberGroup != null) {
        collectMembers(memberGroup, result, visited);
      }
      else {
        result.add(member);
      }
    }
  }

  @Override
  protected StorageItem doRetrieveItem(final ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, IOException
  {
    try {
      return super.doRetrieveItem(request);
    }
    catch (ItemNotFoundException e) {
      // not kept by the group itself
    }
    request.addProcessedRepository(getId());
    for (Repository member : getMemberRepositories()) {
      if (request.getProcessedRepositories().contains(member.getId())
          || !member.getLocalStatus().shouldServiceRequest()) {
        continue;
      }
      ResourceStoreRequest memberRequest =
          new ResourceStoreRequest(request.getRequestPath(), request.isRequestLocalOnly(), request.isRequestRemoteOnly());
      memberRequest.getRequestContext().setParentContext(request.getRequestContext());
      memberRequest.getProcessedRepositories().addAll(request.getProcessedRepositories());
      try {
        return member.retrieveItem(true, memberRequest);
      }
      catch (ItemNotFoundException | IllegalOperationException e) {
        getLogger().debug("{} not in member {}", request.getRequestPath(), member.getId());
      }
      catch (org.sonatype.nexus.proxy.AccessDeniedException e) {
        getLogger().debug("{} denied in member {}", request.getRequestPath(), member.getId());
      }
    }
    throw new ItemNotFoundException(ItemNotFoundException.reasonFor(request, this, "Item not found in group"));
  }
}
