package com.telralix.nexus.migration.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A repository of the older server in detail: besides its summary, the configuration the agent extracted from it
 * (write policy, remote, group members, ...) and the directory its content is stored in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryDetailXO
    extends RepositorySummaryXO
{
  private Map<String, Object> attributes = new LinkedHashMap<>();

  private String storageDir;

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(final Map<String, Object> attributes) {
    this.attributes = attributes;
  }

  public String getStorageDir() {
    return storageDir;
  }

  public void setStorageDir(final String storageDir) {
    this.storageDir = storageDir;
  }
}
