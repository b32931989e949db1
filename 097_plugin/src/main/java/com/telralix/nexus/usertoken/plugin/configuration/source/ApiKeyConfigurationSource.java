package com.telralix.nexus.usertoken.plugin.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.ConfigurationEncryption;
import com.telralix.nexus.usertoken.plugin.configuration.model.ApiKeyConfigurationListXO;
import com.telralix.nexus.usertoken.plugin.configuration.model.ApiKeyXO;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class ApiKeyConfigurationSource
    extends AbstractConfigurationSource
{
  private static final Logger LOG = LoggerFactory.getLogger(ApiKeyConfigurationSource.class);

  private static final String API_KEY_NAMESPACE = "api-key";

  private final ApiKeyLowLevelService apiKeyService;
  private final ConfigurationEncryption configurationEncryption;

  @Autowired
  public ApiKeyConfigurationSource(
      final ApiKeyLowLevelService apiKeyService,
      final ConfigurationEncryption configurationEncryption)
  {
    this.apiKeyService = apiKeyService;
    this.configurationEncryption = configurationEncryption;
  }

  /**
   * Import API keys from configuration into the database.
   */
  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    ApiKeyConfigurationListXO listXO = (ApiKeyConfigurationListXO) instanceConfigurationXO
        .getConfigurationXO(ApiKeyConfigurationListXO.TYPE_ID);

    if (listXO == null) {
      return Collections.emptyList();
    }

    if (listXO.getApiKeys() == null || listXO.getApiKeys().isEmpty()) {
      return Collections.emptyList();
    }

    return listXO.getApiKeys().stream()
        .flatMap(this::importApiKey)
        .toList();
  }

  /**
   * Import a single API key
   */
  private Stream<ApplyStatusXO> importApiKey(final ApiKeyXO apiKeyXO) {
    String userId = extractUserId(apiKeyXO.getPrincipalCollection());
    String realm = extractRealm(apiKeyXO.getPrincipalCollection());
    String domain = apiKeyXO.getDomain();

    char[] decryptedApiKey = null;
    try {
      // Validate we can extract principal
      if (userId == null) {
        LOG.warn("Could not extract userId from principalCollection, skipping");
        return Stream.of(getNotAppliedStatus(": unable to extract userId"));
      }

      if (realm == null) {
        LOG.warn("Could not extract realm from principalCollection for user: {}", userId);
        return Stream.of(getNotAppliedStatus(
            ": " + userId + " (unable to extract realm)"));
      }

      // Decrypt API key with api-key namespace
      Secret apiKeySecret = configurationEncryption.encryptedToSecret(API_KEY_NAMESPACE, apiKeyXO.getApiKey());
      if (apiKeySecret == null) {
        LOG.error("Failed to decrypt API key for user: {}", userId);
        return Stream.of(getFailedStatus(": " + userId + " (failed to decrypt API key)"));
      }

      decryptedApiKey = apiKeySecret.decrypt();

      // Convert char[] to String and trim null characters
      String apiKeyString = String.valueOf(decryptedApiKey).replace("\0", "").trim();

      if (apiKeyString.isEmpty()) {
        LOG.error("Decrypted API key is empty for user: {}", userId);
        return Stream.of(getFailedStatus(
            ": " + userId + " (empty API key after decryption)"));
      }

      // Create PrincipalCollection from userId and realm
      PrincipalCollection principals = new SimplePrincipalCollection(userId, realm);

      // Insert into database with the current timestamp
      apiKeyService.persistApiKey(
          domain,
          principals,
          apiKeyString.toCharArray(),
          OffsetDateTime.now());

      LOG.debug("Imported API key for domain '{}', user: {}", domain, userId);
      return Stream.of(getAppliedStatus(": " + domain + " key for " + userId));

    }
    catch (Exception e) {
      LOG.error("Failed to import API key for user: {}", userId, e);
      return Stream.of(getFailedStatus(": " + userId + " " + e.getMessage()));
    }
    finally {
      // Clear decrypted API key from memory
      if (decryptedApiKey != null) {
        Arrays.fill(decryptedApiKey, '\u0000');
      }
    }
  }

  /**
   * Extract userId from Shiro PrincipalCollection format.
   * Only the first userId is used.
   *
   * @param principalCollection The principal collection map (may be null)
   * @return The userId, or null if null/empty
   */
  private String extractUserId(final Map<String, List<String>> principalCollection) {
    if (principalCollection == null || principalCollection.isEmpty()) {
      return null;
    }
    // Extract first userId value
    return principalCollection.values().stream()
        .flatMap(List::stream)
        .findFirst()
        .orElse(null);
  }

  /**
   * Extract realm from Shiro PrincipalCollection format.
   * The realm is the key in the principalCollection map.
   *
   * @param principalCollection The principal collection map (may be null)
   * @return The realm, or null if null/empty
   */
  private String extractRealm(final Map<String, List<String>> principalCollection) {
    if (principalCollection == null || principalCollection.isEmpty()) {
      return null;
    }
    // Extract first realm key
    return principalCollection.keySet().stream()
        .findFirst()
        .orElse(null);
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
  }

  @Override
  public String getConfigurationTypeId() {
    return ApiKeyConfigurationListXO.TYPE_ID;
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return ApiKeyConfigurationListXO.class;
  }
}
