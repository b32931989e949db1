/*
 * Reads a stored package blob and returns its id and version from the package metadata, turning
 * checked failures into unchecked ones.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import java.io.InputStream;
import java.util.Map;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Used to help extract content from a blob for replication inspection
 */
@Component
@Scope("prototype")
public class NugetReplicationHelper
    extends ComponentSupport
{
  public NugetPackageCoords getMetadata(final Blob blob) {
    // try-with-resources closes the blob stream whether parsing succeeds or throws.
    try (InputStream in = blob.getInputStream()) {
      Map<String, String> metadata = NugetPackageUtils.packageMetadata(in);
      // Metadata is read with the uppercase keys ID and VERSION; an absent key leaves that
      // coordinate null.
      return new NugetPackageCoords(metadata.get("ID"), metadata.get("VERSION"));
    }
    catch (RuntimeException e) {
      // Runtime exceptions pass through as they are, so only checked failures such as I/O or
      // package errors get wrapped below.
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
