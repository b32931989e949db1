/*
 * Backs the Docker content facet with the format's content store. Configuration reads the latest
 * policy from the "docker" attributes. Assets are looked up by their exact path, and get downloads
 * whatever findAsset returns, so both see the same lookup.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import java.util.Optional;

import jakarta.inject.Inject;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.docker.internal.DockerFormat;
import org.sonatype.nexus.repository.view.Content;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The content of a Docker repository in the Docker content tables.
 */
@Component
@Scope("prototype")
public class DockerContentFacetImpl
    extends ContentFacetSupport
    implements DockerContentFacet
{
  private boolean latestPolicy;

  @Inject
  public DockerContentFacetImpl(@Qualifier(DockerFormat.NAME) final FormatStoreManager formatStoreManager) {
    super(formatStoreManager);
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    super.doConfigure(configuration);
    // String.valueOf turns a missing attribute into "null", which parseBoolean reads as false. The
    // policy is therefore off unless the attribute is true (case ignored), whether it is stored as
    // a boolean or as a string.
    latestPolicy = Boolean.parseBoolean(String.valueOf(configuration.attributes("docker").get("latestPolicy")));
  }

  @Override
  public boolean canUpdateLatest() {
    return latestPolicy;
  }

  @Override
  public Optional<FluentAsset> findAsset(final String path) {
    return assets().path(path).find();
  }

  @Override
  public Optional<Content> get(final String path) {
    return findAsset(path).map(FluentAsset::download);
  }
}
