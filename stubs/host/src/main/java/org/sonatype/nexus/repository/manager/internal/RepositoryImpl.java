/*
 * Stand-in for the host's repository: holds the facets its recipe attached, in order, and takes them through
 * validation, init, start, stop and destroy; facets are looked up by the first attached one of a type.
 */
package org.sonatype.nexus.repository.manager.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.common.collect.Lists;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.MissingFacetException;
import org.sonatype.nexus.repository.Recipe;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;

public class RepositoryImpl
    implements Repository
{
  private final Configuration configuration;

  private final Recipe recipe;

  private final String baseUrl;

  private final List<Facet> facets = new ArrayList<>();

  private volatile boolean started;

  public RepositoryImpl(final Configuration configuration, final Recipe recipe, final String baseUrl) {
    this.configuration = configuration;
    this.recipe = recipe;
    this.baseUrl = baseUrl;
  }

  /**
   * Attaches the recipe's facets, validates the configuration with each, then initialises and starts them.
   */
  public void start() throws Exception {
    recipe.apply(this);
    for (Facet facet : facets) {
      facet.validate(configuration);
    }
    for (Facet facet : facets) {
      facet.init();
    }
    for (Facet facet : facets) {
      facet.start();
    }
    started = true;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  public void stop() throws Exception {
    started = false;
    for (Facet facet : Lists.reverse(facets)) {
      facet.stop();
    }
    for (Facet facet : Lists.reverse(facets)) {
      facet.destroy();
    }
  }

  @Override
  public String getName() {
    return configuration.getRepositoryName();
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public Format getFormat() {
    return recipe.getFormat();
  }

  @Override
  public Type getType() {
    return recipe.getType();
  }

  @Override
  public String getUrl() {
    // the base URL of the request being served, else the one the repository was made under
    String requestBaseUrl = BaseUrlHolder.get();
    return (requestBaseUrl.isEmpty() ? baseUrl : requestBaseUrl) + "/repository/" + getName();
  }

  @Override
  public void attach(final Facet facet) throws Exception {
    facet.attach(this);
    facets.add(facet);
  }

  @Override
  public <T extends Facet> T facet(final Class<T> type) {
    return optionalFacet(type).orElseThrow(() -> new MissingFacetException(this, type));
  }

  @Override
  public <T extends Facet> Optional<T> optionalFacet(final Class<T> type) {
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  @Override
  public String toString() {
    return getName() + "(" + getFormat() + "-" + getType() + ")";
  }
}
