package com.telralix.nexus.pgp.persist.upgrade;

import org.sonatype.configuration.upgrade.SingleVersionUpgrader;

/**
 * A marker interface to have specialized PGP upgraders but for single configuration version.
 */
public interface PGPUpgrader
    extends SingleVersionUpgrader
{
}
