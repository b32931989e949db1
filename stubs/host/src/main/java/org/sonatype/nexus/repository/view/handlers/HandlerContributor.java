/*
 * Stand-in for the host's handler contributor: puts the contributed handler beans next in the chain.
 */
package org.sonatype.nexus.repository.view.handlers;

import java.util.List;

import javax.annotation.Nonnull;

import com.google.common.collect.Lists;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class HandlerContributor
    implements Handler
{
  private final ObjectProvider<ContributedHandler> contributed;

  public HandlerContributor(final ObjectProvider<ContributedHandler> contributed) {
    this.contributed = contributed;
  }

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    List<ContributedHandler> handlers = contributed.orderedStream().toList();
    for (ContributedHandler handler : Lists.reverse(handlers)) {
      context.insertHandler(handler);
    }
    return context.proceed();
  }
}
