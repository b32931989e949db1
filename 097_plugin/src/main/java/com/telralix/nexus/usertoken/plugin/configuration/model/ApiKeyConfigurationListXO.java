/*
 * Holds the API key entries for a configuration import, tagged with the type id that
 * ApiKeyConfigurationSource uses to fetch this object from the instance configuration; two lists
 * are equal when their entries are.
 */
package com.telralix.nexus.usertoken.plugin.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.sonatype.nexus.configuration.model.ConfigurationXO;

public class ApiKeyConfigurationListXO
    implements ConfigurationXO
{
  /**
   * Must match the id the source passes to getConfigurationXO, or the import finds no list and
   * applies nothing.
   */
  public static final String TYPE_ID = "api_key_list";

  private List<ApiKeyXO> apiKeys = new ArrayList<>();

  public List<ApiKeyXO> getApiKeys() {
    return apiKeys;
  }

  public void setApiKeys(final List<ApiKeyXO> apiKeys) {
    this.apiKeys = apiKeys;
  }

  /**
   * Appends to the list currently held, so after setApiKeys(null) this throws a
   * NullPointerException.
   */
  public void addApiKey(final ApiKeyXO apiKey) {
    this.apiKeys.add(apiKey);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiKeyConfigurationListXO that = (ApiKeyConfigurationListXO) o;
    return Objects.equals(getApiKeys(), that.getApiKeys());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getApiKeys());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }
}
