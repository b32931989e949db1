package com.telralix.nexus.migration.repository.migrators.datastore;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import com.telralix.nexus.migration.repository.migrators.RepositoryMigratorSupport;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Base of the migrators of group repositories: a group holds no content of its own (this server builds its
 * merged metadata from the members), so its changes are passed over.
 */
public abstract class GroupRepositoryMigratorSupport
    extends RepositoryMigratorSupport
{
  @Override
  public void processChange(final ChangeEntryXO change) {
    ensureInitialized();
    log.trace("Group content is not upgraded: {}", change);
  }

  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    return List.of();
  }

  @Override
  protected void createOrUpdateFirewall(final ChangeEntryXO change) {
    // a group has no content of its own
  }

  @Override
  protected void delete(final ChangeEntryXO change) {
    // a group has no content of its own
  }

  @Override
  protected void recordMetadata(final ChangeEntryXO change) {
    // a group has no content of its own
  }

  @Override
  protected void streamContent(final ChangeEntryXO change) {
    // a group has no content of its own
  }

  @Override
  protected void hardLinkContent(final ChangeEntryXO change) {
    // a group has no content of its own
  }

  @Override
  protected TempBlob createTempBlob(final InputStream inputStream, final Map<String, String> headers,
                                    final Iterable<HashAlgorithm> hashAlgorithms)
  {
    throw new UnsupportedOperationException("A group holds no content of its own");
  }
}
