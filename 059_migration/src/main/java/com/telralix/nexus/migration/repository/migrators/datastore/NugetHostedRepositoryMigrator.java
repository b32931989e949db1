/*
 * Migrates nuget hosted content with the support class's behavior and changes only how hash codes
 * are obtained. SHA-512 comes from the package hash stored in the change's nuget attributes, not
 * from computing it.
 */
package com.telralix.nexus.migration.repository.migrators.datastore;

import com.google.common.hash.HashCode;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA512;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier("nuget-hosted")
@Scope(SCOPE_PROTOTYPE)
public class NugetHostedRepositoryMigrator
    extends NugetRepositoryMigratorSupport
{
  @Override
  protected Map<HashAlgorithm, HashCode> getHashCodes(final ChangeEntryXO change) {
    // The required list is copied, so removing SHA-512 leaves the list from
    // getRequiredHashAlgorithms untouched. The remaining algorithms still go through
    // getHashCodes(change, algorithms).
    List<HashAlgorithm> hashAlgorithms = new ArrayList<>(getRequiredHashAlgorithms());
    boolean includeSha512 = hashAlgorithms.remove(SHA512);
    Map<HashAlgorithm, HashCode> hashes = getHashCodes(change, hashAlgorithms);
    if (includeSha512) {
      NestedAttributesMap nugetAttributes = change.getChange().getAsset().attributes().child(NUGET);
      // Throws IllegalStateException unless the stored algorithm is SHA512 in any letter case, and
      // a null-pointer error when no package hash exists. The hash is Base64-decoded into raw
      // bytes.
      checkState(SHA512.name().equalsIgnoreCase(nugetAttributes.get("PACKAGEHASHALGORITHM", String.class)));
      String packageHash = checkNotNull(nugetAttributes.get("PACKAGEHASH", String.class));
      hashes.put(SHA512, HashCode.fromBytes(Base64.getDecoder().decode(packageHash)));
    }
    return hashes;
  }

}
