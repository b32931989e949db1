/*
 * Stand-in for the host's user API: a user source whose changes are made by the do* methods of a subclass.
 */
package org.sonatype.nexus.security.user;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;

public abstract class AbstractUserManager
    extends ComponentSupport
    implements UserManager
{
  protected final EventManager eventManager;

  protected AbstractUserManager(final EventManager eventManager) {
    this.eventManager = eventManager;
  }

  @Override
  public User addUser(final User user, final String password) {
    return doAddUser(user, password);
  }

  @Override
  public User updateUser(final User user) throws UserNotFoundException {
    return doUpdateUser(user);
  }

  @Override
  public void deleteUser(final String userId) throws UserNotFoundException {
    doDeleteUser(userId);
  }

  public abstract User doAddUser(User user, String password);

  public abstract User doUpdateUser(User user) throws UserNotFoundException;

  public abstract User doDeleteUser(String userId) throws UserNotFoundException;

  /**
   * The users the criteria match, at most the criteria's limit of them.
   */
  protected java.util.Set<User> filterListInMemory(final java.util.Set<User> users, final UserSearchCriteria criteria) {
    return users.stream().filter(criteria::matches)
        .limit(criteria.getLimit() == null ? Long.MAX_VALUE : criteria.getLimit())
        .collect(java.util.stream.Collectors.toSet());
  }
}
