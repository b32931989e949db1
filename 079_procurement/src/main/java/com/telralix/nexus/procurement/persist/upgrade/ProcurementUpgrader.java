package com.telralix.nexus.procurement.persist.upgrade;

import org.sonatype.configuration.upgrade.SingleVersionUpgrader;

/**
 * A component to support the upgrade of different versions of the configuration file.
 */
public interface ProcurementUpgrader
    extends SingleVersionUpgrader
{

}
