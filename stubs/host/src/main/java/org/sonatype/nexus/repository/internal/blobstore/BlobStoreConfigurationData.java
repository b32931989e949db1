/*
 * Stand-in for the host's stored blob store configuration.
 */
package org.sonatype.nexus.repository.internal.blobstore;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;

public class BlobStoreConfigurationData
    implements BlobStoreConfiguration
{
  private String name;

  private String type;

  private Map<String, Map<String, Object>> attributes = new HashMap<>();

  private boolean writable = true;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public void setType(final String type) {
    this.type = type;
  }

  @Override
  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  @Override
  public void setAttributes(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  @Override
  public boolean isWritable() {
    return writable;
  }

  @Override
  public void setWritable(final boolean writable) {
    this.writable = writable;
  }

  @Override
  public BlobStoreConfiguration copy(final String name) {
    BlobStoreConfigurationData copy = new BlobStoreConfigurationData();
    copy.setName(name);
    copy.setType(type);
    copy.setWritable(writable);
    attributes.forEach((key, values) -> copy.attributes.put(key, new HashMap<>(values)));
    return copy;
  }
}
