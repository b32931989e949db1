/*
 * Ties a repository registry event handler to the lifecycle of a capability whose activation
 * depends on a valid license for the custom metadata feature. Activation registers the handler on
 * the event bus and passes it each registered Maven repository. Passivation unregisters it and
 * removes each Maven repository the registry lists at that moment. The configuration carries no
 * settings, so activation depends only on the license condition.
 */
package com.telralix.nexus.index.cm.internal.capability;

import com.google.common.base.Preconditions;
import com.telralix.nexus.index.cm.internal.license.CustomMetadataFeature;
import com.telralix.nexus.index.m2.internal.RepositoryRegistryEventHandler;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * Custom metadata capability.
 *
 */
@Named(CustomMetadataCapabilityDescriptor.TYPE_ID)
public class CustomMetadataCapability
  extends CapabilitySupport<CustomMetadataCapabilityConfiguration>
{
  private final CustomMetadataFeature feature;

  private final EventBus eventBus;

  private final RepositoryRegistryEventHandler repositoryRegistryEventHandler;

  private final RepositoryRegistry repositoryRegistry;

  /**
   * All four collaborators are required: a null one throws NullPointerException here rather than
   * failing later during activation.
   */
  @Inject
  public CustomMetadataCapability(final CustomMetadataFeature feature,
                                  final EventBus eventBus,
                                  final RepositoryRegistry repositoryRegistry,
                                  final RepositoryRegistryEventHandler repositoryRegistryEventHandler)
  {
    this.feature = Preconditions.checkNotNull(feature);
    this.eventBus = Preconditions.checkNotNull(eventBus);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.repositoryRegistryEventHandler = Preconditions.checkNotNull(repositoryRegistryEventHandler);
  }

  @Override
  protected CustomMetadataCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new CustomMetadataCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(CustomMetadataCapabilityConfiguration config) throws Exception {
    // Only repositories exposing the MavenRepository facet are handed to the handler; other
    // repository kinds are skipped.
    List<MavenRepository> mavenRepositories = repositoryRegistry.getRepositoriesWithFacet(MavenRepository.class);
    eventBus.register(repositoryRegistryEventHandler);
    for (final MavenRepository repository : mavenRepositories) {
      repositoryRegistryEventHandler.addRepository(repository);
    }
  }

  /**
   * Passivation mirrors activation but reverses the order, dropping the bus subscription before
   * removing repositories.
   */
  @Override
  protected void onPassivate(CustomMetadataCapabilityConfiguration config) throws Exception {
    // Unregistering first means bus events no longer reach the handler while its repositories are
    // being removed.
    eventBus.unregister(repositoryRegistryEventHandler);
    // The registry is queried again rather than reusing the activation list, so Maven repositories
    // registered since activation are removed too.
    for (final MavenRepository repository : repositoryRegistry.getRepositoriesWithFacet(MavenRepository.class)) {
      repositoryRegistryEventHandler.removeRepository(repository);
    }
  }

  @Override
  public Condition activationCondition() {
    // onActivate runs only while this license condition for the feature holds.
    return licensingConditions().licenseIsValid(feature);
  }
}
