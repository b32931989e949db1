/*
 * Handles a write request sent to a group repository by forwarding it to the member that the
 * group's GroupWriteFacet names. Dispatch goes through that member's own ViewFacet, so the
 * member's routing and handlers decide the outcome.
 */
package com.telralix.nexus.repository.group.deploy;

import javax.annotation.Nonnull;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import jakarta.inject.Singleton;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Deploying to a group: the request is sent on to the group's writable member ({@link GroupWriteFacet}).
 */
@Component
@Qualifier("groupWriteHandler")
@Singleton
@ConditionalOnEdition(pro = true)
public class GroupWriteHandler
    extends GroupHandler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Repository group = context.getRepository();
    Repository member = group.facet(GroupWriteFacet.class).getWritableMember();
    // A group without a writable member answers 400 with the group's name in the message, and
    // nothing is forwarded.
    if (member == null) {
      return HttpResponses.badRequest("Group " + group.getName() + " has no writable member");
    }
    // The request and the group's context are both handed to the member's dispatch.
    return member.facet(ViewFacet.class).dispatch(context.getRequest(), context);
  }
}
