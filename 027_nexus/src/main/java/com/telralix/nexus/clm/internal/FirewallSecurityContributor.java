/*
 * Supplies the security subsystem with one application privilege that grants read on the firewall
 * violation summary domain.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.security.config.SecurityContributorSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Contributes the Firewall summary read privilege.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class FirewallSecurityContributor extends SecurityContributorSupport
        implements SecurityContributor
{
  /**
   * The domain and id are public so other code can check or grant this privilege by the same
   * strings.
   */
  public static final String FIREWALL_DOMAIN = "iq-violation-summary";

  public static final String FIREWALL_SUMMARY_READ_PRIV_ID = "nx-iq-violation-summary-read";

  public static final String FIREWALL_SUMMARY_READ_PRIV_DESCRIPTION = "Read permission for Audit and Quarantine summary";

  @Override
  public SecurityConfiguration getContribution() {
    // A new in-memory configuration is built on each call and holds only this privilege, with the
    // single action read.
    MemorySecurityConfiguration config = new MemorySecurityConfiguration();

    config.addPrivilege(createApplicationPrivilege(FIREWALL_SUMMARY_READ_PRIV_ID,
            FIREWALL_SUMMARY_READ_PRIV_DESCRIPTION, FIREWALL_DOMAIN, "read"));

    return config;
  }
}
