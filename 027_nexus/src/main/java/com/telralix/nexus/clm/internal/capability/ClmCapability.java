/*
 * Prototype-scoped capability registered under the bean name "clm", which matches
 * ClmCapabilityDescriptor.TYPE_ID, so each configured instance gets its own object. Its one
 * override builds a ClmConfiguration from the raw property map plus the secrets service and store
 * from CapabilitySupport, while the descriptor passes the properties alone.
 */
package com.telralix.nexus.clm.internal.capability;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;

import java.util.Map;

import org.sonatype.nexus.capability.CapabilitySupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component("clm")
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ClmCapability extends CapabilitySupport<ClmConfiguration>
{
  private final ClmConnector clmConnector;

  @Autowired
  public ClmCapability(final ClmConnector clmConnector) {
    this.clmConnector = checkNotNull(clmConnector);
  }

  @Override
  protected ClmConfiguration createConfig(final Map<String, String> properties) {
    return new ClmConfiguration(properties, secretsService(), secretsStore());
  }
}
