/*
 * Keeps a single OIDC client configuration as the row with id 1 of the oidc_configuration table.
 * loadOptional reads that row back, and save writes all fields with a MERGE keyed on id, so the
 * first save inserts the row and every later save overwrites it. Only secret ids are stored in the
 * table: on reading, the secrets service turns them back into Secret handles. The two custom
 * parameter maps pass through the inherited toJson and toMap. An SQLException in either call is
 * rethrown as IllegalStateException with the driver's message.
 */
package com.telralix.nexus.oauth2.persist.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.persist.entity.OidcConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The one OIDC client configuration (table oidc_configuration); the client id and secret are kept as ids of
 * secrets of the secrets service.
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
public class OidcConfigurationStore
    extends JdbcStoreSupport
{
  private final SecretsService secretsService;

  @Inject
  public OidcConfigurationStore(final DataSessionSupplier sessionSupplier, final SecretsService secretsService) {
    // The statement creates the table only when it is absent (IF NOT EXISTS). idp_logout_url is
    // NOT NULL with an empty default, which is why save never writes null into it.
    super(sessionSupplier, "CREATE TABLE IF NOT EXISTS oidc_configuration (id INT PRIMARY KEY,"
        + " client_id VARCHAR(200), client_secret VARCHAR(200), idp_authorization_url TEXT, idp_token_url TEXT,"
        + " idp_logout_url TEXT NOT NULL DEFAULT '', authorization_custom_params TEXT, token_request_custom_params TEXT)");
    this.secretsService = checkNotNull(secretsService);
  }

  public OidcConfiguration newEntity() {
    return new OidcConfiguration();
  }

  /**
   * Returns empty when no row with id 1 exists. Otherwise every column is copied into a new
   * entity, and a null client_id or client_secret gives a null secret without calling the secrets
   * service.
   */
  public Optional<OidcConfiguration> loadOptional() {
    try (Connection connection = connection();
         PreparedStatement select = connection.prepareStatement("SELECT * FROM oidc_configuration WHERE id = 1");
         ResultSet row = select.executeQuery()) {
      if (!row.next()) {
        return Optional.empty();
      }
      OidcConfiguration configuration = newEntity();
      configuration.setClientId(secret(row.getString("client_id")));
      configuration.setClientSecret(secret(row.getString("client_secret")));
      configuration.setIdpAuthorizationUrl(row.getString("idp_authorization_url"));
      configuration.setIdpTokenUrl(row.getString("idp_token_url"));
      configuration.setIdpLogoutUrl(row.getString("idp_logout_url"));
      configuration.setAuthorizationCustomParams(toMap(row.getString("authorization_custom_params")));
      configuration.setTokenRequestCustomParams(toMap(row.getString("token_request_custom_params")));
      return Optional.of(configuration);
    }
    catch (SQLException e) {
      throw new IllegalStateException("OIDC configuration not read: " + e.getMessage(), e);
    }
  }

  /**
   * The id is the literal 1 in the statement, so parameter indexes 1 to 7 follow the column list
   * from client_id onward. MERGE with KEY (id) updates the existing row or inserts a new one.
   */
  public void save(final OidcConfiguration configuration) {
    try (Connection connection = connection();
         PreparedStatement merge = connection.prepareStatement("MERGE INTO oidc_configuration"
             + " (id, client_id, client_secret, idp_authorization_url, idp_token_url, idp_logout_url,"
             + " authorization_custom_params, token_request_custom_params) KEY (id) VALUES (1, ?, ?, ?, ?, ?, ?, ?)")) {
      merge.setString(1, id(configuration.getClientId()));
      merge.setString(2, id(configuration.getClientSecret()));
      merge.setString(3, configuration.getIdpAuthorizationUrl());
      merge.setString(4, configuration.getIdpTokenUrl());
      // A null logout URL is stored as an empty string to satisfy the NOT NULL column, so a later
      // loadOptional returns "" rather than null for it.
      merge.setString(5, configuration.getIdpLogoutUrl() == null ? "" : configuration.getIdpLogoutUrl());
      merge.setString(6, toJson(configuration.getAuthorizationCustomParams()));
      merge.setString(7, toJson(configuration.getTokenRequestCustomParams()));
      merge.executeUpdate();
    }
    catch (SQLException e) {
      throw new IllegalStateException("OIDC configuration not saved: " + e.getMessage(), e);
    }
  }

  /**
   * Turns a stored id back into a Secret through the secrets service. A null column stays null so
   * that an unset value loads as unset.
   */
  private Secret secret(final String id) {
    return id == null ? null : secretsService.from(id);
  }

  /**
   * The inverse of secret: only the id of the Secret reaches the table, and a null Secret is
   * stored as a null column.
   */
  private static String id(final Secret secret) {
    return secret == null ? null : secret.getId();
  }
}
