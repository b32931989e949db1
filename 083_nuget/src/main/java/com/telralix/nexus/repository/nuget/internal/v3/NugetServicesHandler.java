/*
 * Request-chain step that reads the repository's service index through NugetV3ServiceIndexFacet
 * and stores it in the context attributes under the ServiceIndex class key. It then passes control
 * on, so handlers later in the chain can read the index.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Provides the repository's ServiceIndex entity as a Context attribute.
 */
@Component
@Scope("prototype")
public class NugetServicesHandler
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    context.getAttributes().set(
        ServiceIndex.class,
        context.getRepository().facet(NugetV3ServiceIndexFacet.class).getServiceIndex()
    );
    // Proceeds only after the attribute is set; an exception from getServiceIndex stops the chain
    // at this step.
    return context.proceed();
  }
}
