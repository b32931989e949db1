/*
 * Keeps at most one OAuth2Configuration, as the row with id 1 of oauth2_configuration, a table
 * made at construction by JdbcStoreSupport. load maps that row column by column into a new entity,
 * or returns empty when no row exists. save writes every field in one MERGE keyed on id, so the
 * first save inserts the row and later saves replace it. The exact-match claims travel as JSON
 * text, written with toJson and read back with toMap.
 */
package com.telralix.nexus.oauth2.persist.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.persist.entity.OAuth2Configuration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.stereotype.Component;

/**
 * The one OAuth2 configuration (table oauth2_configuration).
 */
@Component
@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
public class OAuth2ConfigurationStore
    extends JdbcStoreSupport
{
  @Inject
  public OAuth2ConfigurationStore(final DataSessionSupplier sessionSupplier) {
    // Claim names fit in 200 characters and the algorithm in 20; the key sets, the URL and the
    // claim map are unbounded TEXT.
    super(sessionSupplier, "CREATE TABLE IF NOT EXISTS oauth2_configuration (id INT PRIMARY KEY,"
        + " username_claim VARCHAR(200), first_name_claim VARCHAR(200), last_name_claim VARCHAR(200),"
        + " email_claim VARCHAR(200), groups_claim VARCHAR(200), exact_match_claims TEXT, idp_jwks_url TEXT,"
        + " idp_jwks TEXT, idp_jws_algorithm VARCHAR(20))");
  }

  /**
   * Returns a blank entity that load fills from the row.
   */
  public OAuth2Configuration newEntity() {
    return new OAuth2Configuration();
  }

  /**
   * Each call opens, reads and closes its own connection; any SQL error comes out as
   * IllegalStateException.
   */
  public Optional<OAuth2Configuration> load() {
    try (Connection connection = connection();
         PreparedStatement select = connection.prepareStatement("SELECT * FROM oauth2_configuration WHERE id = 1");
         ResultSet row = select.executeQuery()) {
      // With no row for id 1, as before the first save, callers get Optional.empty rather than a
      // blank entity.
      if (!row.next()) {
        return Optional.empty();
      }
      OAuth2Configuration configuration = newEntity();
      configuration.setUsernameClaim(row.getString("username_claim"));
      configuration.setFirstNameClaim(row.getString("first_name_claim"));
      configuration.setLastNameClaim(row.getString("last_name_claim"));
      configuration.setEmailClaim(row.getString("email_claim"));
      configuration.setGroupsClaim(row.getString("groups_claim"));
      // A NULL column loads as an empty map through toMap.
      configuration.setExactMatchClaims(toMap(row.getString("exact_match_claims")));
      configuration.setIdpJwksUrl(row.getString("idp_jwks_url"));
      configuration.setIdpJwks(row.getString("idp_jwks"));
      configuration.setIdpJwsAlgorithm(row.getString("idp_jws_algorithm"));
      return Optional.of(configuration);
    }
    catch (SQLException e) {
      // The checked SQLException is rethrown as IllegalStateException carrying the driver's
      // message.
      throw new IllegalStateException("OAuth2 configuration not read: " + e.getMessage(), e);
    }
  }

  public void save(final OAuth2Configuration configuration) {
    // MERGE with KEY (id) updates the row that has that key when it exists and inserts it
    // otherwise, so id 1 stays the only row.
    try (Connection connection = connection();
         PreparedStatement merge = connection.prepareStatement("MERGE INTO oauth2_configuration KEY (id)"
             + " VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      // VALUES names no columns, so parameters 1 to 9 must follow the CREATE TABLE column order
      // after id; reordering that statement would misplace every value.
      merge.setString(1, configuration.getUsernameClaim());
      merge.setString(2, configuration.getFirstNameClaim());
      merge.setString(3, configuration.getLastNameClaim());
      merge.setString(4, configuration.getEmailClaim());
      merge.setString(5, configuration.getGroupsClaim());
      // The map is stored as JSON text, for example {"aud":"nexus"}.
      merge.setString(6, toJson(configuration.getExactMatchClaims()));
      merge.setString(7, configuration.getIdpJwksUrl());
      merge.setString(8, configuration.getIdpJwks());
      merge.setString(9, configuration.getIdpJwsAlgorithm());
      // The affected-row count is not checked here, unlike in OAuth2UserStore.write.
      merge.executeUpdate();
    }
    catch (SQLException e) {
      throw new IllegalStateException("OAuth2 configuration not saved: " + e.getMessage(), e);
    }
  }
}
