/*
 * Answers a Cargo group request with a fresh registry config built from the group's own URL, not
 * from member responses. The payload is written to the group's content store at /config.json on
 * every call and then returned.
 */
package com.telralix.nexus.repository.cargo.internal.group;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.cargo.internal.JsonPayloadFactory;
import com.telralix.nexus.repository.cargo.internal.facets.CargoContentFacet;
import com.telralix.nexus.repository.cargo.internal.services.CargoAuthChecker;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.annotation.Nonnull;

import org.sonatype.nexus.repository.group.GroupHandler;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class CargoGroupHandler
    extends GroupHandler
{
  private final JsonPayloadFactory payloadFactory;
  private final CargoAuthChecker cargoAuthChecker;

  @Inject
  public CargoGroupHandler(JsonPayloadFactory payloadFactory, CargoAuthChecker cargoAuthChecker) {
    this.payloadFactory = Preconditions.checkNotNull(payloadFactory);
    this.cargoAuthChecker = Preconditions.checkNotNull(cargoAuthChecker);
  }

  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // The content facet is taken from the group repository, so config.json is stored in the group,
    // not in a member.
    CargoContentFacet cargoContentFacet = context.getRepository().facet(CargoContentFacet.class);
    String repoUrl = context.getRepository().getUrl();
    // Chooses the payload variant. When authentication is required, the config is built with the
    // auth-required setting.
    boolean requireAuthentication = cargoAuthChecker.isRequiredAuthentication(context);

    try (Payload payload = requireAuthentication
        ? payloadFactory.createConfigWithAuthRequired(repoUrl)
        : payloadFactory.createConfig(repoUrl))
    {
      // The delete before the put makes each call replace any earlier config.json with one built
      // from the current URL and auth setting.
      cargoContentFacet.delete("/config.json");
      cargoContentFacet.put("/config.json", payload);
      return HttpResponses.ok(payload);
    }
  }
}
