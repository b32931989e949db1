/*
 * Stand-in for the host's API key store: keys of a domain for a user of a realm, in the table api_key of the data
 * store. A key is kept encrypted with the instance key and found by its SHA-256 hash; one key per domain and user.
 */
package org.sonatype.nexus.security.authc.apikey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.nexus.crypto.secrets.EncryptDecryptService;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.internal.security.apikey.ApiKeyInternal;
import org.springframework.stereotype.Component;

@Component
public class ApiKeyLowLevelService
{
  private static final String COLUMNS = "domain, username, realm, token, created, created_by_user_id, created_by_realm";

  private final DataSessionSupplier sessionSupplier;

  private final EncryptDecryptService encryptDecryptService;

  private volatile boolean created;

  public ApiKeyLowLevelService(
      final DataSessionSupplier sessionSupplier,
      final EncryptDecryptService encryptDecryptService)
  {
    this.sessionSupplier = sessionSupplier;
    this.encryptDecryptService = encryptDecryptService;
  }

  public void persistApiKey(final String domain, final PrincipalCollection principals, final char[] apiKey) {
    persistApiKey(domain, principals, apiKey, null);
  }

  public void persistApiKey(
      final String domain,
      final PrincipalCollection principals,
      final char[] apiKey,
      final OffsetDateTime created)
  {
    persistApiKey(domain, principals, apiKey, created, null, null);
  }

  /**
   * @throws DuplicateKeyException when the user has a key of the domain (or the key is taken)
   */
  public void persistApiKey(
      final String domain,
      final PrincipalCollection principals,
      final char[] apiKey,
      final OffsetDateTime created,
      @Nullable final String createdByUserId,
      @Nullable final String createdByRealm)
  {
    update("INSERT INTO api_key (" + COLUMNS + ", token_hash) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", domain,
        username(principals), realm(principals), encryptDecryptService.encrypt(new String(apiKey)),
        created == null ? OffsetDateTime.now() : created, createdByUserId, createdByRealm, hash(apiKey));
  }

  public Optional<ApiKey> getApiKey(final String domain, final PrincipalCollection principals) {
    return query("WHERE domain = ? AND username = ? AND realm = ?", domain, username(principals), realm(principals))
        .stream().findFirst();
  }

  public Optional<ApiKey> getApiKeyByToken(final String domain, final char[] apiKey) {
    return query("WHERE domain = ? AND token_hash = ?", domain, hash(apiKey)).stream().findFirst();
  }

  public List<ApiKey> browse(final String domain) {
    return query("WHERE domain = ? ORDER BY created, username", domain);
  }

  public List<ApiKey> browseByCreatedDate(final String domain, final OffsetDateTime since) {
    return query("WHERE domain = ? AND created >= ? ORDER BY created, username", domain, since);
  }

  public List<ApiKey> browsePaginated(final String domain, final int page, final int pageSize) {
    return query("WHERE domain = ? ORDER BY created, username LIMIT ? OFFSET ?", domain, pageSize, page * pageSize);
  }

  public List<ApiKey> browseFiltered(
      final String domain,
      @Nullable final String realm,
      @Nullable final String username,
      final int skip,
      final int limit)
  {
    return query("WHERE domain = ? AND (? IS NULL OR realm = ?) AND (? IS NULL OR username = ?)"
        + " ORDER BY created, username LIMIT ? OFFSET ?", domain, realm, realm, username, username, limit, skip);
  }

  public int count(final String domain) {
    return countFiltered(domain, null, null);
  }

  public int countFiltered(final String domain, @Nullable final String realm, @Nullable final String username) {
    return browseFiltered(domain, realm, username, 0, Integer.MAX_VALUE).size();
  }

  public int deleteApiKey(final String domain, final PrincipalCollection principals) {
    return update("DELETE FROM api_key WHERE domain = ? AND username = ? AND realm = ?", domain, username(principals),
        realm(principals));
  }

  public int deleteApiKeys(final String domain) {
    return update("DELETE FROM api_key WHERE domain = ?", domain);
  }

  /**
   * Deletes the keys of the domain created before the date.
   */
  public int deleteApiKeys(final String domain, final OffsetDateTime expiration) {
    return update("DELETE FROM api_key WHERE domain = ? AND created < ?", domain, expiration);
  }

  public void updateApiKeyRealm(final ApiKey from, final PrincipalCollection principals) {
    update("UPDATE api_key SET username = ?, realm = ? WHERE domain = ? AND username = ? AND realm = ?",
        username(principals), realm(principals), from.getDomain(), username(from.getPrincipals()),
        realm(from.getPrincipals()));
  }

  private static String username(final PrincipalCollection principals) {
    return principals.getPrimaryPrincipal().toString();
  }

  private static String realm(final PrincipalCollection principals) {
    return principals.getRealmNames().iterator().next();
  }

  private static String hash(final char[] apiKey) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(new String(apiKey).getBytes(StandardCharsets.UTF_8)));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private List<ApiKey> query(final String where, final Object... values) {
    try (Connection connection = open();
         PreparedStatement statement = prepare(connection, "SELECT " + COLUMNS + " FROM api_key " + where, values);
         ResultSet rows = statement.executeQuery()) {
      List<ApiKey> keys = new ArrayList<>();
      while (rows.next()) {
        keys.add(new StoredKey(rows.getString(1), new SimplePrincipalCollection(rows.getString(2), rows.getString(3)),
            encryptDecryptService.decrypt(rows.getString(4)).toCharArray(), rows.getObject(5, OffsetDateTime.class),
            rows.getString(6), rows.getString(7)));
      }
      return keys;
    }
    catch (SQLException e) {
      throw new DataAccessException("API keys could not be read", e);
    }
  }

  private int update(final String sql, final Object... values) {
    try (Connection connection = open(); PreparedStatement statement = prepare(connection, sql, values)) {
      return statement.executeUpdate();
    }
    catch (SQLIntegrityConstraintViolationException e) {
      throw new DuplicateKeyException("API key exists", e);
    }
    catch (SQLException e) {
      throw new DataAccessException("API keys could not be changed", e);
    }
  }

  private static PreparedStatement prepare(final Connection connection, final String sql, final Object... values)
      throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      statement.setObject(i + 1, values[i]);
    }
    return statement;
  }

  private Connection open() throws SQLException {
    Connection connection = sessionSupplier.openConnection("nexus");
    if (!created) {
      try (var statement = connection.createStatement()) {
        statement.execute("CREATE TABLE IF NOT EXISTS api_key (domain VARCHAR(100) NOT NULL,"
            + " username VARCHAR(200) NOT NULL, realm VARCHAR(200) NOT NULL, token VARCHAR(1000) NOT NULL,"
            + " token_hash VARCHAR(64) NOT NULL, created TIMESTAMP WITH TIME ZONE NOT NULL,"
            + " created_by_user_id VARCHAR(200), created_by_realm VARCHAR(200),"
            + " CONSTRAINT pk_api_key PRIMARY KEY (domain, username, realm),"
            + " CONSTRAINT uk_api_key_token UNIQUE (domain, token_hash))");
      }
      created = true;
    }
    return connection;
  }

  private record StoredKey(
      String domain,
      PrincipalCollection principals,
      char[] apiKey,
      OffsetDateTime created,
      String createdByUserId,
      String createdByRealm) implements ApiKeyInternal
  {
    @Override
    public String getDomain() {
      return domain;
    }

    @Override
    public PrincipalCollection getPrincipals() {
      return principals;
    }

    @Override
    public char[] getApiKey() {
      return apiKey;
    }

    @Override
    public OffsetDateTime getCreated() {
      return created;
    }

    @Override
    public String getCreatedByUserId() {
      return createdByUserId;
    }

    @Override
    public String getCreatedByRealm() {
      return createdByRealm;
    }
  }
}
