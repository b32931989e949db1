/*
 * Extends the hosted v3 facet with two ways to store a package into content storage. One writes a
 * temporary blob together with request parameters. The other links an existing blob and passes its
 * hashes alongside.
 */
package com.telralix.nexus.repository.nuget.datastore;

import com.google.common.hash.HashCode;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3HostedFacet;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

@Facet.Exposed
public interface ContentNugetV3HostedFacet
    extends NugetV3HostedFacet
{
  Content put(final Map<String, String> parameters, final TempBlob tempBlob);

  Content hardLinkPut(final Map<String, String> parameters,
                      final Blob blob,
                      final Map<HashAlgorithm, HashCode> hashes);
}
