package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpStatus;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Response;

/**
 * A list of a Docker group (tag list or catalog): the whole lists of the members that have one, merged and paged
 * by the helper; when no member has one, the first member's answer.
 */
public class V2GroupListHandler
    extends GroupHandler
{
  private final V2PaginationHelper helper;

  public V2GroupListHandler(final V2PaginationHelper helper) {
    this.helper = helper;
  }

  @Nonnull
  @Override
  protected Response doGet(@Nonnull final Context context, @Nonnull final DispatchedRepositories dispatched)
      throws Exception
  {
    // the members give their whole lists, the helper pages the merged one by the group's "n" and "last"
    Parameters parameters = context.getRequest().getParameters();
    String[] n = parameters.getAll("n").toArray(new String[0]);
    String[] last = parameters.getAll("last").toArray(new String[0]);
    parameters.remove("n").remove("last");
    Map<Repository, Response> responses = getAll(context,
        context.getRepository().facet(GroupFacet.class).members(), dispatched);
    parameters.set("n", n).set("last", last);
    List<Response> found = new ArrayList<>();
    for (Response response : responses.values()) {
      if (response.getStatus().getCode() == HttpStatus.OK && response.getPayload() != null) {
        found.add(response);
      }
    }
    if (found.isEmpty()) {
      return responses.values().stream().findFirst().orElseGet(() -> notFoundResponse(context));
    }
    return helper.handle(context, found);
  }
}
