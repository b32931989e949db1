/*
 * Stand-in for the host's group handler: GET and HEAD go to the members in order, each member asked once per
 * request (nested groups included); the first successful answer is the group's, else 404. The bean a recipe gets
 * when it asks for a plain GroupHandler (formats' own handlers extend it).
 */
package org.sonatype.nexus.repository.group;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class GroupHandler
    extends ComponentSupport
    implements Handler
{
  /**
   * The repositories a request was already sent to.
   */
  public static class DispatchedRepositories
  {
    private final Set<String> names = new HashSet<>();

    public void add(final Repository repository) {
      names.add(repository.getName());
    }

    public boolean contains(final Repository repository) {
      return names.contains(repository.getName());
    }
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    String action = context.getRequest().getAction();
    if (!"GET".equals(action) && !"HEAD".equals(action)) {
      return HttpResponses.methodNotAllowed(action, "GET", "HEAD");
    }
    DispatchedRepositories dispatched = context.getAttributes().get(DispatchedRepositories.class);
    if (dispatched == null) {
      dispatched = new DispatchedRepositories();
      context.getAttributes().set(DispatchedRepositories.class, dispatched);
    }
    dispatched.add(context.getRepository());
    return doGet(context, dispatched);
  }

  @Nonnull
  protected Response doGet(@Nonnull final Context context, @Nonnull final DispatchedRepositories dispatched)
      throws Exception
  {
    for (Repository member : context.getRepository().facet(GroupFacet.class).members()) {
      if (dispatched.contains(member)) {
        continue;
      }
      dispatched.add(member);
      Response response = member.facet(ViewFacet.class).dispatch(context.getRequest(), context);
      if (response.getStatus().isSuccessful()) {
        return response;
      }
      if (response.getPayload() != null) {
        response.getPayload().close();
      }
    }
    return notFoundResponse(context);
  }

  /**
   * The answers of the members not yet asked, by member in order; each member is then noted as asked.
   */
  protected LinkedHashMap<Repository, Response> getAll(final Context context, final Iterable<Repository> members,
                                             final DispatchedRepositories dispatched) throws Exception
  {
    LinkedHashMap<Repository, Response> responses = new LinkedHashMap<>();
    for (Repository member : members) {
      if (!dispatched.contains(member)) {
        dispatched.add(member);
        responses.put(member, member.facet(ViewFacet.class).dispatch(context.getRequest(), context));
      }
    }
    return responses;
  }

  /**
   * The first valid response of the members not yet asked, in order; null when none gives one.
   */
  @Nullable
  protected Response getFirst(final Context context, final List<Repository> members,
                              final DispatchedRepositories dispatched) throws Exception
  {
    for (Repository member : members) {
      if (dispatched.contains(member)) {
        continue;
      }
      dispatched.add(member);
      Response response = member.facet(ViewFacet.class).dispatch(context.getRequest(), context);
      if (isValidResponse(response)) {
        return response;
      }
      if (response.getPayload() != null) {
        response.getPayload().close();
      }
    }
    return null;
  }

  /**
   * A 200 answer; no answer (null) is not a valid one.
   */
  protected boolean isValidResponse(@Nullable final Response response) {
    return response != null && response.getStatus().getCode() == 200;
  }

  protected Response notFoundResponse(final Context context) {
    return HttpResponses.notFound();
  }
}
