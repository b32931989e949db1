/*
 * Stand-in for the host's view facet: dispatches through the router its recipe configured; an offline
 * repository answers 503.
 */
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkState;

@Component
@Scope("prototype")
public class ConfigurableViewFacet
    extends FacetSupport
    implements ViewFacet
{
  private Router router;

  public void configure(final Router router) {
    checkState(this.router == null, "Router already configured");
    this.router = router;
  }

  @Override
  public Response dispatch(final Request request) throws Exception {
    return dispatch(request, null);
  }

  @Override
  public Response dispatch(final Request request, @Nullable final Context parent) throws Exception {
    if (!getRepository().getConfiguration().isOnline()) {
      return HttpResponses.serviceUnavailable("Repository offline");
    }
    return router.dispatch(new Context(getRepository(), request, parent));
  }
}
