/*
 * Reads and writes the OAuth2User rows of oauth2_user, a table made at construction by
 * JdbcStoreSupport; roles are kept as a JSON array in one TEXT column. All reads go through
 * select, which binds string parameters and maps each row to a new entity, while create and update
 * share write, because both SQL texts place their parameters in the same order. Each method opens
 * and closes its own connection, and SQL failures come out as IllegalStateException.
 */
package com.telralix.nexus.oauth2.persist.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.persist.entity.OAuth2User;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.security.user.UserSearchCriteria;
import org.springframework.stereotype.Component;

/**
 * The users known from the identity provider's tokens (table oauth2_user).
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
public class OAuth2UserStore
    extends JdbcStoreSupport
{
  /**
   * Lets Jackson read the roles column as a set of strings.
   */
  private static final TypeReference<Set<String>> ROLES = new TypeReference<>() { };

  @Inject
  public OAuth2UserStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier, "CREATE TABLE IF NOT EXISTS oauth2_user (id VARCHAR(400) PRIMARY KEY,"
        + " first_name VARCHAR(400), last_name VARCHAR(400), email VARCHAR(400), status VARCHAR(40), roles TEXT)");
  }

  public OAuth2User newEntity() {
    return new OAuth2User();
  }

  @Nullable
  public OAuth2User getUser(final String id) {
    // id is the primary key, so at most one row matches; the method returns null when none does.
    List<OAuth2User> users = select("SELECT * FROM oauth2_user WHERE id = ?", id);
    return users.isEmpty() ? null : users.get(0);
  }

  public List<OAuth2User> list() {
    // Ordered by id so listings come back in a stable order.
    return select("SELECT * FROM oauth2_user ORDER BY id");
  }

  public List<OAuth2User> searchUsers(final UserSearchCriteria criteria) {
    // Filters in memory: every user is loaded and converted by toUser, then tested against the
    // criteria, so the cost grows with the whole table rather than with the matches.
    return list().stream().filter(user -> criteria.matches(user.toUser())).toList();
  }

  public void create(final OAuth2User user) {
    // id is listed last so this INSERT shares the UPDATE's binding order; inserting an id that
    // already exists violates the primary key and surfaces as IllegalStateException.
    write("INSERT INTO oauth2_user (first_name, last_name, email, status, roles, id) VALUES (?, ?, ?, ?, ?, ?)", user);
  }

  public void update(final OAuth2User user) {
    // Changes every column except id; an unknown id updates no row, so write throws "not found".
    write("UPDATE oauth2_user SET first_name = ?, last_name = ?, email = ?, status = ?, roles = ? WHERE id = ?", user);
  }

  public void deleteUser(final String id) {
    try (Connection connection = connection();
         PreparedStatement delete = connection.prepareStatement("DELETE FROM oauth2_user WHERE id = ?")) {
      delete.setString(1, id);
      // The count is ignored, so deleting an id that does not exist is not an error.
      delete.executeUpdate();
    }
    catch (SQLException e) {
      throw new IllegalStateException("OAuth2 user " + id + " not deleted: " + e.getMessage(), e);
    }
  }

  /**
   * Binding relies on both statements using parameters 1 to 6 for first_name, last_name, email,
   * status, roles and id.
   */
  private void write(final String sql, final OAuth2User user) {
    try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, user.getFirstName());
      statement.setString(2, user.getLastName());
      statement.setString(3, user.getEmail());
      statement.setString(4, user.getStatus());
      // Roles are written as a JSON array such as ["dev","ops"], in the set's iteration order.
      statement.setString(5, toJson(user.getRoles()));
      statement.setString(6, user.getId());
      // Any count other than exactly one row counts as failure: an update of an unknown id returns
      // 0 and throws. This exception is not an SQLException, so it passes the catch below
      // unchanged.
      if (statement.executeUpdate() != 1) {
        throw new IllegalStateException("OAuth2 user " + user.getId() + " not found");
      }
    }
    catch (SQLException e) {
      throw new IllegalStateException("OAuth2 user " + user.getId() + " not saved: " + e.getMessage(), e);
    }
  }

  private List<OAuth2User> select(final String sql, final String... parameters) {
    try (Connection connection = connection(); PreparedStatement select = connection.prepareStatement(sql)) {
      // JDBC parameters count from 1, so array index i binds to placeholder i + 1.
      for (int i = 0; i < parameters.length; i++) {
        select.setString(i + 1, parameters[i]);
      }
      List<OAuth2User> users = new ArrayList<>();
      // The nested try closes the result set before the statement and the connection.
      try (ResultSet row = select.executeQuery()) {
        while (row.next()) {
          OAuth2User user = newEntity();
          user.setId(row.getString("id"));
          user.setFirstName(row.getString("first_name"));
          user.setLastName(row.getString("last_name"));
          user.setEmail(row.getString("email"));
          user.setStatus(row.getString("status"));
          // The roles are copied into a HashSet, so the entity holds a mutable set whatever set
          // type Jackson returns.
          user.setRoles(new HashSet<>(fromJson(row.getString("roles"), ROLES)));
          users.add(user);
        }
      }
      return users;
    }
    catch (SQLException e) {
      // Any read failure, whether in the query or in mapping a row, comes out as this
      // IllegalStateException.
      throw new IllegalStateException("OAuth2 users not read: " + e.getMessage(), e);
    }
  }
}
