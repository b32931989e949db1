/*
 * Supplies the edition name to the version support base class by returning the short name of the
 * community edition bean, which Spring injects through the constructor. With CommunityNexusEdition
 * as shown, getEdition returns "COMMUNITY".
 */
package com.telralix.nexus.bootstrap.community;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.edition.community.CommunityNexusEdition;

import org.sonatype.nexus.common.app.ApplicationVersionSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Community Edition {@link ApplicationVersionSupport} implementation.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class ApplicationVersionImpl
    extends ApplicationVersionSupport
{
  private final CommunityNexusEdition communityNexusEdition;

  public ApplicationVersionImpl(final CommunityNexusEdition communityNexusEdition) {
    this.communityNexusEdition = communityNexusEdition;
  }

  @Override
  public String getEdition() {
    // The name is read from the edition bean on each call rather than copied at construction.
    return communityNexusEdition.getShortName();
  }
}
