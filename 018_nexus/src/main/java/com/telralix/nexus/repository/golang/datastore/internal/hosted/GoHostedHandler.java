package com.telralix.nexus.repository.golang.datastore.internal.hosted;

import java.util.List;

import com.telralix.nexus.repository.golang.datastore.GoContentFacet;

import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

/**
 * Serves a Go hosted repository by the Go module proxy protocol: "/{module}/@v/list" lists the versions of the
 * module's components, one a line; every other path is answered with the asset stored at it (".info", ".mod",
 * ".zip", "@latest"), or 404.
 */
@Component
@Singleton
public class GoHostedHandler
    extends ComponentSupport
    implements Handler
{
  private static final String LIST = "/@v/list";

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    String path = context.getRequest().getPath();
    GoContentFacet content = context.getRepository().facet(GoContentFacet.class);
    if (path.endsWith(LIST)) {
      String module = path.substring(1, path.length() - LIST.length());
      List<String> versions = content.components().versions("", module).stream()
          .sorted((a, b) -> VersionComparator.INSTANCE.compare(a.substring(1), b.substring(1)))
          .toList();
      return versions.isEmpty() ? HttpResponses.notFound()
          : HttpResponses.ok(new StringPayload(String.join("\n", versions) + "\n", "text/plain"));
    }
    return content.assets().path(path).find()
        .map(asset -> HttpResponses.ok(asset.download()))
        .orElseGet(HttpResponses::notFound);
  }
}
