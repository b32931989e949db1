/*
 * Migrates Rubygems repository changes into a datastore repository. Deletes translate the incoming
 * path into a gems/ path before removing the gem through the Rubygems content facet. Recording
 * stores each .gem file through that facet, then stores the gem specification parsed from it.
 * Already-ingested content is looked up by asset name.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsContentFacet;
import org.sonatype.nexus.repository.rubygems.marshal.GemSpecification;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.payloads.TempBlobPayload;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.hash.HashAlgorithm.MD5;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA1;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA256;

@Component
@Scope("prototype")
@Qualifier("rubygems")
@ConditionalOnEdition(pro = true, community = true)
public class RubygemsRepositoryMigrator
    extends DatastoreRepositoryMigratorSupport
{
  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    // Every migrated asset must carry these three digests: MD5, SHA-1 and SHA-256, in that order.
    return Arrays.asList(MD5, SHA1, SHA256);
  }

  @Override
  protected void delete(ChangeEntryXO change) throws IOException {
    // The path is translated before deleting, so "a/b/foo-1.0.gem" is deleted as
    // "gems/foo-1.0.gem". Paths that do not end in .gem are used unchanged.
    String path = nx2PathToNx3(change);
    RubygemsContentFacet facet = getRepository().facet(RubygemsContentFacet.class);
    facet.deleteGem(path);
  }

  @Override
  protected void recordMetadata(ChangeEntryXO change) throws IOException {
    String path = getAssetName(change);
    // Only .gem files are recorded here. Any other path is skipped without storing anything.
    if (path.endsWith(".gem")) {
      // The temp blob is closed only after both puts finish. A null blob means there is nothing to
      // ingest, so both puts are skipped.
      try (TempBlob tempBlob = getTempBlob(change)) {
        if (tempBlob != null) {
          RubygemsContentFacet rubygemsContentFacet = getRepository().facet(RubygemsContentFacet.class);
          Content content = rubygemsContentFacet.putGem(new TempBlobPayload(tempBlob));
          // The spec that putGem parsed is read back from the returned content's attributes and
          // stored separately through putGemSpec.
          GemSpecification gemspec = content.getAttributes().require(GemSpecification.class);
          rubygemsContentFacet.putGemSpec(gemspec);
        }
      }
    }
  }

  @Nullable
  @Override
  protected Asset getIngestedContent(final ChangeEntryXO change) throws IOException {
    String path = getAssetName(change);
    // Returns null when no asset exists at the name, which matches the @Nullable contract.
    return assets().path(path).find().orElse(null);
  }

  private String nx2PathToNx3(ChangeEntryXO change) {
    String path = checkNotNull(change.getChange().getPath());
    if (path.endsWith(".gem")) {
      // The substring keeps the slash, so "x/y/foo.gem" gives "gems/foo.gem". A path with no slash
      // gives lastIndexOf -1, and substring(-1) throws StringIndexOutOfBoundsException.
      return "gems" + path.substring(path.lastIndexOf('/'));
    }
    return path;
  }
}
