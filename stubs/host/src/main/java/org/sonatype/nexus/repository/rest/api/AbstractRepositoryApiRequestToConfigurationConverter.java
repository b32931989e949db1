/*
 * Stand-in for the host's repository REST conversion: a request's name, recipe ("<format>-<type>") and online
 * flag (on when not given) as a configuration; subclasses add their facets' attributes.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.internal.ConfigurationData;
import org.sonatype.nexus.repository.rest.api.model.AbstractRepositoryApiRequest;
import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;

public abstract class AbstractRepositoryApiRequestToConfigurationConverter<T extends AbstractRepositoryApiRequest>
{
  public Configuration convert(final T request) {
    Configuration configuration = new ConfigurationData();
    configuration.setRepositoryName(request.getName());
    configuration.setRecipeName(request.getFormat() + "-" + request.getType());
    configuration.setOnline(request.getOnline() == null || request.getOnline());
    configuration.setAttributes(new HashMap<>());
    return configuration;
  }

  protected static Map<String, Object> storage(final Configuration configuration, final StorageAttributes storage) {
    Map<String, Object> attributes = configuration.attributes("storage").backing();
    if (storage != null) {
      attributes.put("blobStoreName", storage.getBlobStoreName());
      attributes.put("strictContentTypeValidation", Boolean.TRUE.equals(storage.getStrictContentTypeValidation()));
    }
    return attributes;
  }

  protected static void cleanup(final Configuration configuration, final CleanupPolicyAttributes cleanup) {
    if (cleanup != null && cleanup.getPolicyNames() != null) {
      configuration.attributes("cleanup").set("policyName", new LinkedHashSet<>(cleanup.getPolicyNames()));
    }
  }
}
