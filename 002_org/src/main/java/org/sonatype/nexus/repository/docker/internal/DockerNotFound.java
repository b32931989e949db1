/*
 * Maps a missing asset to a Docker registry error by the AssetKind stored on the request context:
 * each listed V1 kind and the V2 blob and manifest kinds throw a matching V1Exception or
 * V2Exception. Only unlisted kinds fall through to a plain 404 response, so callers must expect
 * generate to throw rather than return for the listed kinds.
 */
package org.sonatype.nexus.repository.docker.internal;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.stereotype.Component;

/**
 * Generates a Not Found response based on the type of asset being accessed.
 */
@Component
@Singleton
public class DockerNotFound
{

  public Response generate(Context context) {
    switch (context.getAttributes().require(AssetKind.class)) {
      case IMAGES:
        throw new V1Exception.ImagesNotFound();
      case TAGS:
        throw new V1Exception.RepositoryNotFound();
      case TAG:
        throw new V1Exception.TagNotFound();
      case LAYER_METADATA:
      // The three layer kinds share the single V1 image-not-found error.
      case LAYER_CONTENT:
      case LAYER_ANCESTRY:
        throw new V1Exception.ImageNotFound();
      case SEARCH:
        throw new V1Exception.SearchEndpointNotFound();
      case MANIFEST:
        throw manifestUnknown(context);
      case BLOB:
        throw new V2Exception.BlobNotFound(V2Handlers.requireDigest(V2Handlers.matcherState(context)));
      default:
        break;
    }
    return HttpResponses.notFound();
  }

  /**
   * A matched tag selects the by-tag error; otherwise the manifest was addressed by digest, so the
   * digest is required from the matcher state instead.
   */
  private static V2Exception manifestUnknown(final Context context) {
    TokenMatcher.State state = V2Handlers.matcherState(context);
    String tag = V2Handlers.tag(state);
    if (tag != null) {
      return new V2Exception.ManifestUnknownByTag(V2Handlers.requireName(state, false), tag);
    }
    else {
      return new V2Exception.ManifestUnknownByDigest(V2Handlers.requireName(state, false), V2Handlers.requireDigest(state));
    }
  }
}
