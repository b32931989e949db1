/*
 * Turns a stored repository into the REST view returned by the Terraform API. It chooses the
 * proxy, hosted or group model from the repository type and fills it through the base adapter's
 * attribute getters. Proxy and group views carry a Terraform attributes block. That block's
 * requireAuthentication flag comes from the repository configuration or, when unset, from the auth
 * checker's default.
 */
package com.telralix.nexus.repository.terraform.internal.rest;

import com.telralix.nexus.repository.terraform.internal.services.TerraformAuthChecker;

import jakarta.inject.Inject;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.rest.api.SimpleApiRepositoryAdapter;
import org.sonatype.nexus.repository.rest.api.model.AbstractApiRepository;
import org.sonatype.nexus.repository.rest.api.model.TerraformAttributes;
import org.sonatype.nexus.repository.routing.RoutingRuleStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * API first adapter for converting {@link Repository} to {@link AbstractApiRepository}
 */
@Component
@Qualifier("terraform")
public class TerraformApiRepositoryAdapter
    extends SimpleApiRepositoryAdapter
{
  /**
   * Consulted only for the default requireAuthentication value.
   */
  private final TerraformAuthChecker authChecker;

  @Inject
  public TerraformApiRepositoryAdapter(
      final RoutingRuleStore routingRuleStore,
      final TerraformAuthChecker authChecker) {
    super(routingRuleStore);
    this.authChecker = authChecker;
  }

  @Override
  public AbstractApiRepository adapt(final Repository repository) {
    // The type's string form is matched against proxy, hosted and group; any other value falls
    // through to the base adapter.
    String repoType = repository.getType().toString();

    if ("proxy".equals(repoType)) {
      return new TerraformProxyApiRepository(
          repository.getName(),
          repository.getUrl(),
          repository.getConfiguration().isOnline(),
          getStorageAttributes(repository),
          getCleanupPolicyAttributes(repository),
          getProxyAttributes(repository),
          getNegativeCacheAttributes(repository),
          getHttpClientAttributes(repository),
          getRoutingRuleName(repository),
          getReplicationAttributes(repository),
          createTerraformAttributes(repository)
      );
    }
    else if ("hosted".equals(repoType)) {
      // Hosted views carry no Terraform attributes block, and their storage comes from the hosted
      // storage getter.
      return new TerraformHostedApiRepository(
          repository.getName(),
          repository.getUrl(),
          repository.getConfiguration().isOnline(),
          getHostedStorageAttributes(repository),
          getCleanupPolicyAttributes(repository),
          getComponentAttributes(repository),
          // the key pair and its passphrase are secrets: like the proxy password they stay out of the answer
          null
      );
    }
    else if ("group".equals(repoType)) {
      // Group views reuse the hosted storage getter and add group membership plus the Terraform
      // block.
      return new TerraformGroupApiRepository(
          repository.getName(),
          repository.getUrl(),
          repository.getConfiguration().isOnline(),
          getHostedStorageAttributes(repository),
          getGroupAttributes(repository),
          createTerraformAttributes(repository)
      );
    }

    // Types other than the three handled above get the generic view from the parent adapter.
    return super.adapt(repository);
  }

  private TerraformAttributes createTerraformAttributes(final Repository repository) {
    // Reads terraform.requireAuthentication as a Boolean. When the key is absent the checker's
    // default is used, so a repository whose configuration never set the flag still reports a
    // value.
    Boolean requireAuthentication = repository.getConfiguration()
            .attributes("terraform")
            .get("requireAuthentication", Boolean.class, authChecker.getRequireAuthenticationDefault());
    return new TerraformAttributes(requireAuthentication);
  }
}
