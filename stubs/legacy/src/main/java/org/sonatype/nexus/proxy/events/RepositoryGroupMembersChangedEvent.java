/*
 * Stand-in for the older host's proxy API: the members of a group repository were added, removed or reordered.
 */
package org.sonatype.nexus.proxy.events;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.sonatype.nexus.proxy.repository.GroupRepository;

public class RepositoryGroupMembersChangedEvent
    extends RepositoryEvent
{
  public enum MemberChange
  {
    MEMBER_ADDED, MEMBER_REMOVED, MEMBER_REORDERED
  }

  private final Set<MemberChange> memberChangeSet;

  public RepositoryGroupMembersChangedEvent(final GroupRepository group, final Set<MemberChange> changes) {
    super(group);
    this.memberChangeSet = Collections.unmodifiableSet(changes.isEmpty()
        ? EnumSet.noneOf(MemberChange.class) : EnumSet.copyOf(changes));
  }

  public Set<MemberChange> getMemberChangeSet() {
    return memberChangeSet;
  }
}
