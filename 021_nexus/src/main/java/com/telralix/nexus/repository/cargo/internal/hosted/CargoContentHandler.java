/*
 * Serves a hosted cargo registry by dispatching on the AssetKind attribute and checking the HTTP
 * method before acting. Publish and yank read the crate's sparse index file from
 * CargoContentFacet, change its list of versions and write the whole file back. Both are
 * synchronized on this singleton, so concurrent updates in this instance do not overwrite each
 * other. Config is built per request, and every other kind is a plain read of the stored path.
 */
package com.telralix.nexus.repository.cargo.internal.hosted;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;
import com.telralix.nexus.repository.cargo.internal.AssetKind;
import com.telralix.nexus.repository.cargo.internal.CargoIndexHelper;
import com.telralix.nexus.repository.cargo.internal.CargoManifest;
import com.telralix.nexus.repository.cargo.internal.JsonPayloadFactory;
import com.telralix.nexus.repository.cargo.internal.ManifestUtils;
import com.telralix.nexus.repository.cargo.internal.facets.CargoContentFacet;
import com.telralix.nexus.repository.cargo.internal.services.CargoAuthChecker;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

/**
 * The registry protocol of a hosted cargo repository: config.json, publish (PUT /api/v1/crates/new), crate
 * download, yank (DELETE .../yank) and unyank (PUT .../unyank), and the sparse index files.
 */
@Component
@Singleton
public class CargoContentHandler
    extends ComponentSupport
    implements Handler
{
  private static final String JSON = "application/json";

  private final JsonPayloadFactory payloadFactory;

  private final CargoAuthChecker cargoAuthChecker;

  @Inject
  public CargoContentHandler(final JsonPayloadFactory payloadFactory, final CargoAuthChecker cargoAuthChecker) {
    this.payloadFactory = Preconditions.checkNotNull(payloadFactory);
    this.cargoAuthChecker = Preconditions.checkNotNull(cargoAuthChecker);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    String action = context.getRequest().getAction();
    String path = context.getRequest().getPath();
    CargoContentFacet contentFacet = context.getRepository().facet(CargoContentFacet.class);
    // CRATE and MANIFEST fall to the default read branch.
    switch (context.getAttributes().require(AssetKind.class)) {
      case CONFIG:
        if (!isRead(action)) {
          return HttpResponses.methodNotAllowed(action, "GET", "HEAD");
        }
        String repoUrl = context.getRepository().getUrl();
        return HttpResponses.ok(cargoAuthChecker.isRequiredAuthentication(context)
            ? payloadFactory.createConfigWithAuthRequired(repoUrl) : payloadFactory.createConfig(repoUrl));
      case NEW:
        if (!"PUT".equals(action)) {
          return HttpResponses.methodNotAllowed(action, "PUT");
        }
        return publish(contentFacet, context.getRequest().getPayload());
      case YANK:
        Map<String, String> tokens = context.getAttributes().require(TokenMatcher.State.class).getTokens();
        // One kind serves both actions: a path ending in "/yank" means yank and needs DELETE, any
        // other path means unyank and needs PUT. The flag becomes the yanked value written to the
        // line.
        boolean yank = path.endsWith("/yank");
        if (!(yank ? "DELETE" : "PUT").equals(action)) {
          return HttpResponses.methodNotAllowed(action, yank ? "DELETE" : "PUT");
        }
        return yank(contentFacet, tokens.get("name"), tokens.get("version"), yank);
      default:
        if (!isRead(action)) {
          return HttpResponses.methodNotAllowed(action, "GET", "HEAD");
        }
        // No stored content at the path gives 404.
        return contentFacet.get(path).map(HttpResponses::ok).orElseGet(HttpResponses::notFound);
    }
  }

  private static boolean isRead(final String action) {
    return "GET".equals(action) || "HEAD".equals(action);
  }

  /**
   * The body: a 32-bit little-endian length, the JSON metadata, a 32-bit little-endian length, the crate. The
   * crate is stored, then its line is added to the crate's index file; a version published before is refused.
   */
  private synchronized Response publish(final CargoContentFacet contentFacet, final Payload body)
      throws IOException
  {
    ByteBuffer buffer;
    try (InputStream in = body.openInputStream()) {
      buffer = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
    }
    byte[] metadata = next(buffer);
    byte[] crate = next(buffer);
    // The checksum is the lower-case hex SHA-256 of the crate bytes as received. toManifest checks
    // name, version, deps and features and throws before anything is stored.
    CargoManifest manifest = CargoIndexHelper.toManifest(metadata, Hashing.sha256().hashBytes(crate).toString());
    String indexPath = CargoIndexHelper.indexPath(manifest.name);
    List<CargoManifest> versions = readIndex(contentFacet, indexPath);
    // indexPath lower-cases the name, so "My_Crate" lands in the same file as an existing
    // "my_crate" and is refused here.
    if (versions.stream().anyMatch(version -> !version.name.equals(manifest.name))) {
      throw new IllegalArgumentException("Crate " + manifest.name + " conflicts with an existing crate name");
    }
    // Versions compare as exact strings, so "1.0.0" and "1.0.0+build" count as different versions.
    if (versions.stream().anyMatch(version -> version.vers.equals(manifest.vers))) {
      throw new IllegalArgumentException("Crate " + manifest.name + "@" + manifest.vers + " is already uploaded");
    }
    // The crate is stored before the index is written, so the index never lists a version whose
    // crate was not stored.
    contentFacet.put(CargoIndexHelper.cratePath(manifest.name, manifest.vers), manifest.name, manifest.vers,
        new BytesPayload(crate, "application/gzip"));
    versions.add(manifest);
    contentFacet.put(indexPath, new StringPayload(ManifestUtils.writeManifestFile(versions), JSON));
    return HttpResponses.ok(new StringPayload(
        "{\"warnings\":{\"invalid_categories\":[],\"invalid_badges\":[],\"other\":[]}}", JSON));
  }

  /**
   * Reads one length-prefixed chunk and advances the buffer. For example, bytes 03 00 00 00 61 62
   * 63 give length 3 and return those three bytes. Fewer than four bytes left, a negative length
   * such as FF FF FF FF (-1), or a length past the remaining bytes is malformed.
   */
  private static byte[] next(final ByteBuffer buffer) {
    int length = buffer.remaining() >= 4 ? buffer.getInt() : -1;
    if (length < 0 || length > buffer.remaining()) {
      throw new IllegalArgumentException("Malformed publish request");
    }
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    return bytes;
  }

  /**
   * Matches name and version exactly and case-sensitively, so a request in other casing reaches
   * the right file but gets 404. Setting yanked to its current value still rewrites the file.
   */
  private synchronized Response yank(final CargoContentFacet contentFacet, final String name, final String vers,
                                     final boolean yanked) throws IOException
  {
    String indexPath = CargoIndexHelper.indexPath(name);
    List<CargoManifest> versions = readIndex(contentFacet, indexPath);
    Optional<CargoManifest> version = versions.stream()
        .filter(manifest -> manifest.name.equals(name) && manifest.vers.equals(vers)).findFirst();
    if (version.isEmpty()) {
      return HttpResponses.notFound("Crate " + name + "@" + vers + " does not exist");
    }
    version.get().yanked = yanked;
    contentFacet.put(indexPath, new StringPayload(ManifestUtils.writeManifestFile(versions), JSON));
    return HttpResponses.ok(new StringPayload("{\"ok\":true}", JSON));
  }

  /**
   * A missing index file means no versions yet. Both branches return an ArrayList, so publish can
   * append to it.
   */
  private static List<CargoManifest> readIndex(final CargoContentFacet contentFacet, final String indexPath)
      throws IOException
  {
    Optional<Content> index = contentFacet.get(indexPath);
    return index.isPresent() ? ManifestUtils.readInManifestFile(index.get().openInputStream()) : new ArrayList<>();
  }
}
