/*
 * Publishes to the UI state, under the key nexus.repository.size, whether repository size metrics
 * are supported. It uses the full feature check, which also requires the blob size copy task to
 * have finished.
 */
package com.telralix.nexus.repository.content.store.metrics;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.rapture.StateContributor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@Singleton
@ConditionalOnProperty(name = "nexus.repository.size", havingValue = "true", matchIfMissing = true)
public class RepositoryMetricsStateContributor implements StateContributor
{
  private final RepositoryMetricsFeatureCheck featureCheck;

  @Inject
  public RepositoryMetricsStateContributor(@Nullable final RepositoryMetricsFeatureCheck featureCheck)
  {
    // A null feature check is rejected here by checkNotNull, despite the parameter annotation.
    this.featureCheck = Preconditions.checkNotNull(featureCheck);
  }

  @Override
  public Map<String, Object> getState()
  {
    // Evaluated on each call, so the published value can change once the copy task finishes.
    return ImmutableMap.of("nexus.repository.size", featureCheck.isRepositorySizeSupported());
  }
}
