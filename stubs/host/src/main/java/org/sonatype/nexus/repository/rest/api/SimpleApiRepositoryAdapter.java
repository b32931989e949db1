/*
 * Stand-in for the host's repository REST adapter: a repository's configuration as the REST model of its type.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.rest.api.model.AbstractApiRepository;
import org.sonatype.nexus.repository.rest.api.model.CleanupPolicyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ComponentAttributes;
import org.sonatype.nexus.repository.rest.api.model.GroupAttributes;
import org.sonatype.nexus.repository.rest.api.model.HostedStorageAttributes;
import org.sonatype.nexus.repository.rest.api.model.HttpClientAttributes;
import org.sonatype.nexus.repository.rest.api.model.NegativeCacheAttributes;
import org.sonatype.nexus.repository.rest.api.model.ProxyAttributes;
import org.sonatype.nexus.repository.rest.api.model.ReplicationAttributes;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiGroupRepository;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiHostedRepository;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiProxyRepository;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;
import org.sonatype.nexus.repository.routing.RoutingRule;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;

public class SimpleApiRepositoryAdapter
    implements ApiRepositoryAdapter
{
  private final RoutingRuleStore routingRuleStore;

  public SimpleApiRepositoryAdapter(final RoutingRuleStore routingRuleStore) {
    this.routingRuleStore = routingRuleStore;
  }

  @Override
  public AbstractApiRepository adapt(final Repository repository) {
    String format = repository.getFormat().getValue();
    boolean online = repository.getConfiguration().isOnline();
    return switch (repository.getType().getValue()) {
      case "hosted" -> new SimpleApiHostedRepository(repository.getName(), format, repository.getUrl(), online,
          getHostedStorageAttributes(repository), getCleanupPolicyAttributes(repository),
          getComponentAttributes(repository));
      case "proxy" -> new SimpleApiProxyRepository(repository.getName(), format, repository.getUrl(), online,
          getStorageAttributes(repository), getCleanupPolicyAttributes(repository), getProxyAttributes(repository),
          getNegativeCacheAttributes(repository), getHttpClientAttributes(repository),
          getRoutingRuleName(repository), getReplicationAttributes(repository));
      default -> new SimpleApiGroupRepository(repository.getName(), format, repository.getUrl(), online,
          getStorageAttributes(repository), getGroupAttributes(repository));
    };
  }

  @Nullable
  protected static Integer toInt(@Nullable final Number number) {
    return number != null ? number.intValue() : null;
  }

  /**
   * The value as text, or the default where there is none.
   */
  protected static String toString(@Nullable final Object value, final String defaultValue) {
    return value != null ? value.toString() : defaultValue;
  }

  protected StorageAttributes getStorageAttributes(final Repository repository) {
    NestedAttributesMap storage = repository.getConfiguration().attributes("storage");
    return new StorageAttributes(storage.get("blobStoreName", String.class),
        storage.get("strictContentTypeValidation", Boolean.class));
  }

  protected HostedStorageAttributes getHostedStorageAttributes(final Repository repository) {
    NestedAttributesMap storage = repository.getConfiguration().attributes("storage");
    return new HostedStorageAttributes(storage.get("blobStoreName", String.class),
        storage.get("strictContentTypeValidation", Boolean.class), storage.get("writePolicy", String.class));
  }

  @SuppressWarnings("unchecked")
  protected CleanupPolicyAttributes getCleanupPolicyAttributes(final Repository repository) {
    Object names = repository.getConfiguration().attributes("cleanup").get("policyName");
    return names instanceof Collection ? new CleanupPolicyAttributes((Collection<String>) names) : null;
  }

  protected ComponentAttributes getComponentAttributes(final Repository repository) {
    Boolean proprietary = repository.getConfiguration().attributes("component").get("proprietaryComponents", Boolean.class);
    return proprietary != null ? new ComponentAttributes(proprietary) : null;
  }

  protected ProxyAttributes getProxyAttributes(final Repository repository) {
    NestedAttributesMap proxy = repository.getConfiguration().attributes("proxy");
    return new ProxyAttributes(proxy.get("remoteUrl", String.class), proxy.get("contentMaxAge", Integer.class),
        proxy.get("metadataMaxAge", Integer.class));
  }

  protected NegativeCacheAttributes getNegativeCacheAttributes(final Repository repository) {
    NestedAttributesMap negativeCache = repository.getConfiguration().attributes("negativeCache");
    return new NegativeCacheAttributes(negativeCache.get("enabled", Boolean.class),
        negativeCache.get("timeToLive", Integer.class));
  }

  @SuppressWarnings("unchecked")
  protected HttpClientAttributes getHttpClientAttributes(final Repository repository) {
    NestedAttributesMap httpclient = repository.getConfiguration().attributes("httpclient");
    Map<String, Object> authentication = (Map<String, Object>) httpclient.get("authentication", Map.class);
    if (authentication != null) {
      authentication = new java.util.HashMap<>(authentication);
      authentication.remove("password");
      authentication.remove("bearerTokenId");
    }
    return new HttpClientAttributes(httpclient.get("blocked", Boolean.class), httpclient.get("autoBlock", Boolean.class),
        (Map<String, Object>) httpclient.get("connection", Map.class), authentication);
  }

  protected String getRoutingRuleName(final Repository repository) {
    if (repository.getConfiguration().getRoutingRuleId() == null) {
      return null;
    }
    RoutingRule rule = routingRuleStore.getById(repository.getConfiguration().getRoutingRuleId().getValue());
    return rule != null ? rule.name() : null;
  }

  protected ReplicationAttributes getReplicationAttributes(final Repository repository) {
    NestedAttributesMap replication = repository.getConfiguration().attributes("replication");
    return new ReplicationAttributes(replication.get("preemptivePullEnabled", Boolean.class),
        replication.get("assetPathRegex", String.class));
  }

  @SuppressWarnings("unchecked")
  protected GroupAttributes getGroupAttributes(final Repository repository) {
    return new GroupAttributes((Collection<String>) repository.getConfiguration().attributes("group")
        .get("memberNames", Collection.class));
  }
}
