/*
 * Converts one exported repository configuration back into a platform Configuration and imports
 * its secrets along the way. toConfiguration picks the repository name (the target name when set,
 * otherwise the original) and runs importSecrets over the attributes. It then copies the plain
 * fields and resolves the routing rule by name through the RoutingRuleStore. Secret handling
 * covers the HTTP client's authentication password and bearer token, plus the keypair and
 * passphrase of the apt, yum and terraform signing sections, all done through
 * AttributeSecretsHelper.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.internal.ConfigurationData;
import org.sonatype.nexus.repository.routing.RoutingRule;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;

/**
 * Handle repository configuration data where secrets have been exported and need to be imported.
 */
public class RepositoryConfigurationApplyXO
    extends AbstractRepositoryConfigurationXO
{
  private static final Logger LOG = LoggerFactory.getLogger(RepositoryConfigurationApplyXO.class);

  /**
   * These section and key names are the same strings RepositoryConfigurationXO uses when
   * exporting, so the two classes must stay in step.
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

  private String targetRepositoryName;

  public String getTargetRepositoryName() {
    return targetRepositoryName;
  }

  public void setTargetRepositoryName(final String targetRepositoryName) {
    this.targetRepositoryName = targetRepositoryName;
  }

  /**
   * Example: target "maven-copy" with repository "maven-central" gives "maven-copy"; with no
   * target the result is "maven-central".
   */
  public String getEffectiveRepositoryName() {
    return targetRepositoryName != null ? targetRepositoryName : getRepositoryName();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    final RepositoryConfigurationApplyXO that = (RepositoryConfigurationApplyXO) o;
    return Objects.equals(getTargetRepositoryName(), that.getTargetRepositoryName());
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), getTargetRepositoryName());
  }

  public Configuration toConfiguration(
      final RoutingRuleStore routingRuleStore,
      final AttributeSecretsHelper attributeSecretsHelper)
  {
    // Same choice as getEffectiveRepositoryName; this name becomes the configuration's repository
    // name and is also passed to importSecrets for the warning log.
    String targetRepositoryName = getTargetRepositoryName() != null ? getTargetRepositoryName() : getRepositoryName();

    Configuration configuration = new ConfigurationData();

    Map<String, Map<String, Object>> attributes = getAttributes();
    // Secrets are imported into the map from getAttributes() before that same map is set on the
    // configuration, so the configuration receives the imported values.
    importSecrets(attributes, attributeSecretsHelper, targetRepositoryName);

    configuration.setAttributes(attributes);
    configuration.setOnline(isOnline());
    configuration.setRecipeName(getRecipeName());
    configuration.setRepositoryName(targetRepositoryName);
    // The model holds the routing rule by name but the configuration holds it by id; if no rule
    // with that name exists, the configuration is left without a routing rule id.
    if (getRoutingRule() != null) {
      RoutingRule routingRule = routingRuleStore.getByName(getRoutingRule());
      if (routingRule != null) {
        configuration.setRoutingRuleId(routingRule.id());
      }
    }

    return configuration;
  }

  /**
   * Import the secrets contained in the given attributes.
   * <p>
   * NOTE: Authentication settings are removed when neither a password nor a bearer token remains after import.
   */
  private static void importSecrets(
      final Map<String, Map<String, Object>> attributes,
      final AttributeSecretsHelper attributeSecretsHelper,
      final String repositoryName)
  {
    if (attributes == null) {
      return;
    }

    importHttpClientSecrets(attributes, attributeSecretsHelper, repositoryName);
    importSigningSecrets(attributes, attributeSecretsHelper, APT_SIGNING);
    importSigningSecrets(attributes, attributeSecretsHelper, YUM_SIGNING);
    importSigningSecrets(attributes, attributeSecretsHelper, TERRAFORM_SIGNING);
  }

  private static void importHttpClientSecrets(
      final Map<String, Map<String, Object>> attributes,
      final AttributeSecretsHelper attributeSecretsHelper,
      final String repositoryName)
  {
    var httpClient = attributes.get(HTTPCLIENT);
    if (httpClient == null) {
      return;
    }

    var authObj = httpClient.get(AUTHENTICATION);
    // An authentication entry that is absent or is not a map is left untouched and never reaches
    // the removal check below.
    if (!(authObj instanceof Map<?, ?> auth)) {
      return;
    }

    @SuppressWarnings("unchecked")
    var authentication = (Map<String, Object>) auth;
    attributeSecretsHelper.importSecret(authentication, PASSWORD, "repository");
    attributeSecretsHelper.importBearerToken(authentication, BEARER_TOKEN);

    // Checked after both imports, so it sees the keys as the helper left them; an authentication
    // block that had neither a password nor a bearer token to begin with is removed as well.
    boolean shouldRemoveAuthentication =
        !authentication.containsKey(PASSWORD) && !authentication.containsKey(BEARER_TOKEN);
    if (shouldRemoveAuthentication) {
      httpClient.remove(AUTHENTICATION);

      String message =
          "Authentication settings removed from repository '{}' because a provided secret could not be imported." +
              " Credentials must be manually reconfigured after migration.";
      LOG.warn(message, repositoryName);
    }
  }

  private static void importSigningSecrets(
      final Map<String, Map<String, Object>> attributes,
      final AttributeSecretsHelper attributeSecretsHelper,
      final String signingKey)
  {
    var signingAttributes = attributes.get(signingKey);
    if (signingAttributes != null) {
      // Signing sections use importPlaintextSecret for both keys, and a repository without the
      // given section is skipped.
      attributeSecretsHelper.importPlaintextSecret(signingAttributes, KEYPAIR);
      attributeSecretsHelper.importPlaintextSecret(signingAttributes, PASSPHRASE);
    }
  }
}
