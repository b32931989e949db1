/*
 * Validates a Docker manifest pushed to a group before handing the request to the injected group
 * write handler, and answers 403 when the provider yields no such handler. handle works on a
 * replayable copy of the context: it reads the manifest from the copy's payload with
 * V2ManifestUtil, validates it against the repository, name and tag taken from the token matcher
 * state, marks the copy as verified and delegates. Any read or validation exception propagates, so
 * the delegate is never reached with a manifest that failed validation.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Custom handler that uses DockerNotFound and validates the manifest
 * for putting manifests by tag/digest into a group.
 */
@Component
@Singleton
public class DockerGroupWriteManifestHandler
    extends GroupHandler
{
  /**
   * Context attribute set to true only after verifyManifest returns without throwing, and only on
   * the copied context that is passed to the delegate.
   */
  final static String MANIFEST_VERIFIED_ATTR = "manifestVerified";

  private final V2ManifestUtil v2ManifestUtil;

  private final DockerNotFound notFound;

  private final Provider<GroupHandler> groupWriteHandler;


  @Inject
  public DockerGroupWriteManifestHandler(
      final V2ManifestUtil v2ManifestUtil,
      final DockerNotFound notFound,
      @Qualifier("groupWriteHandler") @Nullable final Provider<GroupHandler> groupWriteHandler)
  {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
    this.notFound = Preconditions.checkNotNull(notFound);
    this.groupWriteHandler = Preconditions.checkNotNull(groupWriteHandler);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull Context context) throws Exception
  {
    if (groupWriteHandler.get() != null) {
      // Verification and delegation both use the replayable copy rather than the original context,
      // so the request body read here for validation is presented again to the write handler.
      Context copyContext = context.replayable();
      // A manifest write with no body fails here, before any parsing or validation.
      Payload payload = Preconditions.checkNotNull(copyContext.getRequest().getPayload());
      Repository repository = copyContext.getRepository();
      TokenMatcher.State state = copyContext.getAttributes().require(TokenMatcher.State.class);

      verifyManifest(repository, payload, V2Handlers.requireName(state), V2Handlers.tag(state));
      copyContext.getAttributes().set(MANIFEST_VERIFIED_ATTR, true);

      return groupWriteHandler.get().handle(copyContext);
    }
    else {
      return HttpResponses.forbidden("Deploying to groups is a PRO-licensed feature. See https://links.vendor.example/repository-product");
    }
  }

  @Override
  protected Response notFoundResponse(final Context context) {
    return notFound.generate(context);
  }

  private void verifyManifest(
      final Repository repository,
      final Payload payload,
      final String name,
      final String tag) throws IOException
  {
    // Try-with-resources closes the payload once the manifest has been read and validated,
    // including when either step throws.
    try (Payload payloadCopy = payload) {
      V2Manifest manifest = v2ManifestUtil.readManifest(payloadCopy::openInputStream, name, payload.getContentType());
      v2ManifestUtil.validateManifest(repository, name, tag, manifest);
    }
  }
}
