/*
 * Handles GET requests for NuGet group repositories by handing them to the generic GroupHandler,
 * after first making sure the request carries a NugetRepositoryBaseUrlSource built from the
 * current repository.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetGroupHandler
    extends GroupHandler
{
  @Override
  protected Response doGet(@Nonnull final Context context, @Nonnull final DispatchedRepositories dispatched) throws Exception {
    setBaseUrlSourceOnAttributesIfNotAlreadyExisting(context);
    return super.doGet(context, dispatched);
  }

  private static void setBaseUrlSourceOnAttributesIfNotAlreadyExisting(Context context) {
    AttributesMap requestAttributes = context.getRequest().getAttributes();
    // Only the first source set on a request is kept, so if the request already holds one, this
    // group leaves it in place before dispatching to its members.
    if (!requestAttributes.contains(NugetRepositoryBaseUrlSource.class)) {
      NugetRepositoryBaseUrlSource repositoryBaseUrlSource = new NugetRepositoryBaseUrlSource(context.getRepository());
      requestAttributes.set(NugetRepositoryBaseUrlSource.class, repositoryBaseUrlSource);
    }
  }
}
