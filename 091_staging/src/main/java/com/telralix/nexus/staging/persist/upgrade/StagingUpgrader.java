/*
 * Marker role under which each single-version staging model upgrader is registered as a component.
 */
package com.telralix.nexus.staging.persist.upgrade;

import org.sonatype.configuration.upgrade.SingleVersionUpgrader;

public interface StagingUpgrader
    extends SingleVersionUpgrader
{

}
