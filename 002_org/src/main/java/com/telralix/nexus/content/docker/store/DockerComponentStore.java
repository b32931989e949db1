/*
 * Component store for Docker content that passes its session supplier, clustering flag and store
 * name to the generic ComponentStore, bound to DockerComponentDAO.
 */
package com.telralix.nexus.content.docker.store;

import jakarta.inject.Inject;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.content.store.ComponentStore;
import org.springframework.beans.factory.annotation.Value;

public class DockerComponentStore
    extends ComponentStore<DockerComponentDAO>
{
  @Inject
  public DockerComponentStore(
      final DataSessionSupplier sessionSupplier,
      @Value("${nexus.datastore.clustered.enabled:false}") final boolean clustered,
      final String storeName)
  {
    super(sessionSupplier, clustered, storeName, DockerComponentDAO.class);
  }
}
