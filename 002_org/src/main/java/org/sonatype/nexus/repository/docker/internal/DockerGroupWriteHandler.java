/*
 * Handles writes to a Docker group by forwarding the whole request to the injected group write
 * handler when its provider yields one, and answering 403 Forbidden otherwise. Not-found outcomes
 * go through DockerNotFound.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class DockerGroupWriteHandler
    extends GroupHandler
{
  private final DockerNotFound notFound;

  /**
   * Resolved through get() on each request; a null result means group writes are refused.
   */
  private final Provider<GroupHandler> groupWriteHandler;

  @Autowired
  public DockerGroupWriteHandler(
      final DockerNotFound notFound,
      @Qualifier("groupWriteHandler") @Nullable final Provider<GroupHandler> groupWriteHandler)
  {
    this.notFound = Preconditions.checkNotNull(notFound);
    this.groupWriteHandler = Preconditions.checkNotNull(groupWriteHandler);
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull Context context) throws Exception {
    // The provider is queried twice, once to test and once to delegate, so it must keep yielding
    // the same handler within a request for this check to hold.
    if (groupWriteHandler.get() != null) {
      return groupWriteHandler.get().handle(context);
    }
    else {
      return HttpResponses.forbidden("Deploying to groups is a PRO-licensed feature. See https://links.vendor.example/repository-product");
    }
  }

  @Override
  protected Response notFoundResponse(final Context context) {
    return notFound.generate(context);
  }
}
