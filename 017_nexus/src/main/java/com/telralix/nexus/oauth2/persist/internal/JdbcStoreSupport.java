/*
 * Base of the OAuth2 JDBC stores: its constructor runs the subclass's CREATE TABLE statement once,
 * and every later operation opens a fresh connection to the "nexus" data store through
 * connection(). The static helpers turn maps and other values into JSON text for TEXT columns and
 * back, rethrowing Jackson's IOException as UncheckedIOException.
 */
package com.telralix.nexus.oauth2.persist.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A store of one table of the configuration data store, made at start when missing; maps kept as JSON text.
 */
abstract class JdbcStoreSupport
    extends ComponentSupport
{
  /**
   * One mapper shared by all stores and threads; it is never reconfigured after creation.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The anonymous subclass keeps the generic type, so Jackson reads a JSON object into String keys
   * and String values.
   */
  private static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<>() { };

  private final DataSessionSupplier sessionSupplier;

  JdbcStoreSupport(final DataSessionSupplier sessionSupplier, final String createTable) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    // Running the statement in the constructor makes a subclass's table exist before any of its
    // methods can be used; the IF NOT EXISTS in each statement makes a repeat harmless.
    try (Connection connection = connection(); PreparedStatement create = connection.prepareStatement(createTable)) {
      create.execute();
    }
    catch (SQLException e) {
      // A failed create stops construction of the store, and the message carries the driver's
      // text.
      throw new IllegalStateException("Table not made: " + e.getMessage(), e);
    }
  }

  /**
   * The caller must close the returned connection; every caller here does so with
   * try-with-resources.
   */
  Connection connection() throws SQLException {
    return sessionSupplier.openConnection("nexus");
  }

  static String toJson(final Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    }
    catch (IOException e) {
      // Jackson's checked IOException is rethrown unchecked, so callers need no throws clause.
      throw new UncheckedIOException(e);
    }
  }

  static Map<String, String> toMap(final String json) {
    try {
      // A NULL column gives a new empty HashMap rather than null; for example, a row with no
      // exact-match claims loads as {}.
      return json == null ? new HashMap<>() : MAPPER.readValue(json, STRING_MAP);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Unlike toMap, this helper has no null case of its own.
   */
  static <T> T fromJson(final String json, final TypeReference<T> type) {
    try {
      return MAPPER.readValue(json, type);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
