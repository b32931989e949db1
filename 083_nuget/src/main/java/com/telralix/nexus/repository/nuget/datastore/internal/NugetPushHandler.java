/*
 * Handles a package upload by checking the caller's permission, picking the package bytes from the
 * request and storing them in a temporary blob hashed with the NuGet algorithms. It then reads the
 * package metadata from that blob and hands both to the hosted V3 facet. A missing or unparsable
 * package becomes an XML 400 response, and other exceptions propagate.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.io.InputStream;
import java.util.Map;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.datastore.ContentNugetV3HostedFacet;
import com.telralix.nexus.repository.nuget.internal.AbstractNugetHandler;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.security.SecurityFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.PartPayload;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Push of a package (PUT, the .nupkg as the first part of a multipart body or as the body): the user must be
 * allowed to write to the repository; the package is stored with its metadata. 201 when stored, 400 when the
 * body is no NuGet package.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetPushHandler
    extends AbstractNugetHandler
{
  @Override
  protected Response doHandle(final Context context) throws Exception {
    Repository repository = context.getRepository();
    // Runs before the payload is touched, so no bytes are ingested for a request that fails the
    // check.
    repository.facet(SecurityFacet.class).ensurePermitted(context.getRequest());
    Payload payload = packagePayload(context);
    if (payload == null) {
      return xmlErrorMessage(HttpStatus.BAD_REQUEST, "No package in the request");
    }
    // The temporary blob is closed when this block exits, on the 400 path as well as after the
    // put.
    try (TempBlob tempBlob = repository.facet(ContentFacet.class).blobs()
        .ingest(payload, NugetPackageUtils.HASH_ALGORITHMS)) {
      Map<String, String> metadata;
      // The inner try closes the read stream before the put, and a NugetPackageException from
      // parsing becomes a 400 carrying its message.
      try (InputStream in = tempBlob.get()) {
        metadata = NugetPackageUtils.packageMetadata(in);
      }
      catch (NugetPackageException e) {
        return xmlErrorMessage(HttpStatus.BAD_REQUEST, e.getMessage());
      }
      repository.facet(ContentNugetV3HostedFacet.class).put(metadata, tempBlob);
      log.debug("Pushed {} {} to {}", metadata.get("ID"), metadata.get("VERSION"), repository.getName());
      return HttpResponses.created();
    }
  }

  /**
   * Takes the first part of a multipart body and ignores the rest, returning null when there are
   * no parts; otherwise it returns the whole request body.
   */
  private static Payload packagePayload(final Context context) {
    if (context.getRequest().isMultipart()) {
      for (PartPayload part : context.getRequest().getMultiparts()) {
        return part;
      }
      return null;
    }
    return context.getRequest().getPayload();
  }
}
