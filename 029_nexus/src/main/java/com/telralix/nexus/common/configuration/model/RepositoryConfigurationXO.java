/*
 * Builds an exportable view of a platform repository Configuration. Plain fields are copied, the
 * routing rule id is replaced by the rule's name, and the attributes are deep-copied with their
 * secrets exported through AttributeSecretsHelper. The exported items are the HTTP client's
 * authentication password and bearer token, plus the keypair and passphrase of the apt, yum and
 * terraform signing sections.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.Map;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.routing.RoutingRule;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;

/**
 * Handle repository configuration data where secrets have been exported.
 */
public class RepositoryConfigurationXO
    extends AbstractRepositoryConfigurationXO
{
  /**
   * These section and key names must match those in RepositoryConfigurationApplyXO, which imports
   * what this class exports.
   */
  private static final String HTTPCLIENT = "httpclient";

  private static final String AUTHENTICATION = "authentication";

  private static final String PASSWORD = "password";

  private static final String BEARER_TOKEN = "bearerTokenId";

  private static final String APT_SIGNING = "aptSigning";

  private static final String YUM_SIGNING = "yumSigning";

  private static final String TERRAFORM_SIGNING = "terraformSigning";

  private static final String KEYPAIR = "keypair";

  private static final String PASSPHRASE = "passphrase";

  // This version of toConfiguration is not supported and always returns null
  public Configuration toConfiguration() {
    return null;
  }

  public static RepositoryConfigurationXO from(
      final RoutingRuleStore routingRuleStore,
      final AttributeSecretsHelper attributeSecretsHelper,
      final Configuration configuration)
  {
    RepositoryConfigurationXO xo = new RepositoryConfigurationXO();
    xo.setAttributes(exportSecrets(configuration.getAttributes(), attributeSecretsHelper));
    xo.setOnline(configuration.isOnline());
    xo.setRecipeName(configuration.getRecipeName());
    xo.setRepositoryName(configuration.getRepositoryName());
    // A rule id whose rule cannot be found leaves the routing rule unset and does not stop the
    // export.
    if (configuration.getRoutingRuleId() != null) {
      RoutingRule routingRule = routingRuleStore.getById(configuration.getRoutingRuleId().getValue());
      if (routingRule != null) {
        xo.setRoutingRule(routingRule.name());
      }
    }

    return xo;
  }

  /**
   * Return a deep copy of the given attributes with their secrets exported.
   */
  private static Map<String, Map<String, Object>> exportSecrets(
      final Map<String, Map<String, Object>> attributes,
      final AttributeSecretsHelper attributeSecretsHelper)
  {
    // A configuration without attributes is exported with null attributes.
    if (attributes == null) {
      return null;
    }

    // Exporting works on the copy, so the helper's changes land there and not in the map read from
    // the source configuration.
    Map<String, Map<String, Object>> exportedAttributes = attributeSecretsHelper.deepCopy(attributes);

    exportHttpClientSecrets(exportedAttributes, attributeSecretsHelper);
    exportSigningSecrets(exportedAttributes, attributeSecretsHelper, APT_SIGNING);
    exportSigningSecrets(exportedAttributes, attributeSecretsHelper, YUM_SIGNING);
    exportSigningSecrets(exportedAttributes, attributeSecretsHelper, TERRAFORM_SIGNING);

    return exportedAttributes;
  }

  private static void exportHttpClientSecrets(
      final Map<String, Map<String, Object>> attributes,
      final AttributeSecretsHelper attributeSecretsHelper)
  {
    var httpClient = attributes.get(HTTPCLIENT);
    if (httpClient == null) {
      return;
    }

    var authObj = httpClient.get(AUTHENTICATION);
    // An authentication entry that is missing or is not a map is skipped.
    if (!(authObj instanceof Map<?, ?> auth)) {
      return;
    }

    @SuppressWarnings("unchecked")
    var authentication = (Map<String, Object>) auth;
    // Unlike the import side, no authentication block is removed here, whatever the helper does to
    // its keys.
    attributeSecretsHelper.exportSecret(authentication, PASSWORD);
    attributeSecretsHelper.exportBearerToken(authentication, BEARER_TOKEN);
  }

  private static void exportSigningSecrets(
      final Map<String, Map<String, Object>> attributes,
      final AttributeSecretsHelper attributeSecretsHelper,
      final String signingKey)
  {
    var signingAttributes = attributes.get(signingKey);
    // Both keys of a signing section go through exportSecret, and a missing section is skipped.
    if (signingAttributes != null) {
      attributeSecretsHelper.exportSecret(signingAttributes, KEYPAIR);
      attributeSecretsHelper.exportSecret(signingAttributes, PASSPHRASE);
    }
  }
}
