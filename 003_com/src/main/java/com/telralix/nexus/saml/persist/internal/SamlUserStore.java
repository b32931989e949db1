/*
 * Interface for storing SAML users: create, list, look up, update, delete, and search them as
 * security User objects.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.List;
import java.util.Set;

import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserSearchCriteria;

/**
 * Store for the SamlUser
 */
public interface SamlUserStore
{
  void create(final SamlUser samlUser);

  List<SamlUser> list();

  void deleteUser(final String userId);

  Set<String> listUserIds();

  SamlUser newEntity();

  SamlUser getUser(String userId);

  /**
   * This takes a generic security User, not a SamlUser.
   */
  void update(User user);

  /**
   * This returns security User objects matched by the criteria.
   */
  Set<User> searchUsers(UserSearchCriteria criteria);
}
