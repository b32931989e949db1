/*
 * One API key entry: a domain, a map from realm name to user ids, and the key in encrypted form,
 * which ApiKeyConfigurationSource decrypts and stores under the first realm and first user id of
 * the map.
 */
package com.telralix.nexus.usertoken.plugin.configuration.model;

import java.util.List;
import java.util.Map;

public class ApiKeyXO
{
  private String domain;

  private Map<String, List<String>> principalCollection;

  private String apiKey;

  public String getDomain() {
    return domain;
  }

  public void setDomain(final String domain) {
    this.domain = domain;
  }

  public Map<String, List<String>> getPrincipalCollection() {
    return principalCollection;
  }

  public void setPrincipalCollection(final Map<String, List<String>> principalCollection) {
    this.principalCollection = principalCollection;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(final String apiKey) {
    this.apiKey = apiKey;
  }
}
