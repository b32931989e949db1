/*
 * Answers every request with an empty 200 response without reading the context or calling proceed,
 * so no later handler runs.
 */
package com.telralix.nexus.repository.swift.internal.proxy;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SwiftLoginHandler implements Handler
{
  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // No body or headers are set; only the status is returned.
    return new Response.Builder()
        .status(Status.success(200))
        .build();
  }
}
