/*
 * Describes the community edition by passing fixed names and an ordering value to
 * NexusEditionSupport, and it always reports itself active.
 */
package com.telralix.nexus.bootstrap.entrypoint.edition.community;

import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEditionSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class CommunityNexusEdition
    extends NexusEditionSupport
{
  public static final String NAME = "nexus-community-edition";

  public static final String SHORT_NAME = "COMMUNITY";

  public CommunityNexusEdition() {
    // NAME fills both of the first two arguments, and the order is Integer.MIN_VALUE + 200.
    super(NAME, NAME, SHORT_NAME, Ordered.HIGHEST_PRECEDENCE + 200);
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
