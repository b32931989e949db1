/*
 * A prototype-scoped plan step, one instance per configuration type. Configuring reads the type
 * and checks that an ingester exists for it, init adds a dependency on repository prepare steps,
 * and run looks the ingester up again and calls ingest.
 */
package com.telralix.nexus.migration.config;

import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.repository.RepositoryPrepareStep;
import jakarta.inject.Inject;
import org.sonatype.nexus.upgrade.plan.Dependency;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Brings one kind of configuration of the older server into this one, through its {@link ConfigurationIngester};
 * it runs alone, in the PREPARE phase, once the repositories are prepared.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(ConfigurationStep.TYPE_NAME)
@Scope("prototype")
public class ConfigurationStep
    extends Step
{
  public static final String TYPE_NAME = "migration.configuration";

  private final ConfigurationIngesterManager ingesterManager;

  private String configurationType;

  @Inject
  public ConfigurationStep(final ConfigurationIngesterManager ingesterManager) {
    this.ingesterManager = checkNotNull(ingesterManager);
    // Isolation SINGLE is set in the constructor, before any configuration, so every instance
    // carries it.
    this.isolation = Isolation.SINGLE;
  }

  @Override
  public String getType() {
    return TYPE_NAME;
  }

  @Override
  protected void doConfigure(final Map<String, Object> config) {
    phase = "PREPARE";
    configurationType = checkNotNull((String) config.get("type"), "type");
    // Fails at configure time, not at run, when no ingester is registered for the type. A missing
    // "type" key fails one line earlier with a null-pointer error naming "type".
    checkArgument(ingesterManager.get(configurationType) != null, "Unknown configuration type: %s",
        configurationType);
    name = "Upgrade configuration: " + configurationType;
  }

  @Override
  protected void doInit() {
    // The anonymous dependency is satisfied by any RepositoryPrepareStep, whatever repository that
    // step handles. Its toString gives the dependency's text form.
    dependencies.add(new Dependency<Step>()
    {
      @Override
      public boolean satisfiedBy(final Step other) {
        return other instanceof RepositoryPrepareStep;
      }

      @Override
      public String toString() {
        return "REPOSITORIES-PREPARED";
      }
    });
  }

  @Override
  protected void doRun() {
    ingesterManager.get(configurationType).ingest();
  }
}
