/*
 * Keeps the ongoing repository blob store moves in the data store through the DAO that
 * ConfigStoreSupport supplies, with every method marked @Transactional. Reads copy the DAO's
 * results into new lists typed as the configuration interface, and an unknown repository yields
 * null rather than an empty Optional. Creating a record first deletes any record of the same
 * repository, so repeated creates leave one move per name.
 */
package com.telralix.nexus.repository.move.internal.storage;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreConfiguration;
import org.sonatype.nexus.repository.move.ChangeRepositoryBlobStoreStore;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The repository moves going on, kept in the data store while they run.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
public class ChangeRepositoryBlobStoreStoreImpl
    extends ConfigStoreSupport<ChangeRepositoryBlobStoreDAO>
    implements ChangeRepositoryBlobStoreStore
{
  @Autowired
  public ChangeRepositoryBlobStoreStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Override
  @Transactional
  public List<ChangeRepositoryBlobStoreConfiguration> list() {
    // The copy widens List<ChangeRepositoryBlobStoreData> to
    // List<ChangeRepositoryBlobStoreConfiguration>, which Java generics would not allow as a
    // direct return.
    return new ArrayList<>(dao().browse());
  }

  @Override
  @Transactional
  public ChangeRepositoryBlobStoreConfiguration findByRepositoryName(final String repositoryName) {
    // An unknown repository name gives null, so callers must check for it.
    return dao().read(repositoryName).orElse(null);
  }

  @Override
  @Transactional
  public List<ChangeRepositoryBlobStoreConfiguration> findByBlobStoreName(final String blobStoreName) {
    return new ArrayList<>(dao().findByBlobStoreName(blobStoreName));
  }

  /**
   * Notes the move of the repository, in place of one noted before.
   */
  @Transactional
  public void create(final ChangeRepositoryBlobStoreData data) {
    // The delete's result is ignored: with no earlier record the create simply adds one, and with
    // one it is replaced within the same transaction.
    dao().delete(data.getName());
    dao().create(data);
  }

  @Transactional
  public boolean delete(final String repositoryName) {
    return dao().delete(repositoryName);
  }
}
