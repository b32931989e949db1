/*
 * Persists SAML users through a DAO supplied by ConfigStoreSupport, and each public DAO operation
 * runs under @Transactional. The component is registered under the "mybatis" qualifier for the pro
 * edition. Generic security User objects are turned into SamlUserData entities before updates, and
 * stored entities are turned back into User objects for searches.
 */
package com.telralix.nexus.saml.persist.internal;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.entity.SamlUser;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserSearchCriteria;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("mybatis")
@ConditionalOnEdition(pro = true)
@Singleton
public class SamlUserStoreImpl extends ConfigStoreSupport<SamlUserDAO>  implements SamlUserStore {

  @Inject
  public SamlUserStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Transactional
  @Override
  public void create(SamlUser samlUser) {
    // The cast assumes a SamlUserData, as produced by newEntity; any other SamlUser implementation
    // fails with ClassCastException.
    dao().create((SamlUserData) samlUser);
  }

  @Transactional
  @Override
  public List<SamlUser> list() {
    // The browse result is copied into an immutable list, so callers cannot modify it.
    return ImmutableList.copyOf(dao().browse());
  }


  @Transactional
  @Override
  public void deleteUser(String userId) {
    dao().delete(userId);
  }

  @Transactional
  @Override
  public Set<String> listUserIds() {
    // Collecting into a set collapses duplicate ids and keeps no ordering.
    return ImmutableList.copyOf(dao().browse()).stream()
      .map(SamlUser::getId)
      .collect(Collectors.toSet());
  }

  @Override
  public SamlUser newEntity() {
    return new SamlUserData();
  }


  @Transactional
  @Override
  public SamlUser getUser(String userId) {
    // A missing user yields null rather than an empty Optional.
    return dao().read(userId).orElse(null);
  }

  @Transactional
  @Override
  public void update(User user) {
    // A fresh entity is built from the User, so only the fields SamlUserUtil copies reach the
    // update.
    dao().update((SamlUserData) toSamlUser(user));
  }

  @Transactional
  @Override
  public Set<User> searchUsers(UserSearchCriteria criteria) {
    // Convert the user id to a prefix wildcard search if present
    String userIdFilter = Objects.nonNull(criteria.getUserId()) && !criteria.getUserId().isEmpty() ? criteria.getUserId() + "%" : null;
    // For example, user id "ab" becomes filter "ab%", while a null or empty id gives a null
    // filter; an unset limit defaults to 1000.
    int limit = Objects.nonNull(criteria.getLimit()) ? criteria.getLimit() : 1000;
    // LinkedHashSet keeps the order in which the DAO returns rows.
    return dao().searchByCriteria(userIdFilter, limit)
      .stream()
      .map(SamlUser::toUser)
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private SamlUser toSamlUser(User user){
    SamlUser samlUser = newEntity();
    return SamlUserUtil.userToSamlUser(user,samlUser);
  }
}
