/*
 * Declares the conversions from the version 1.0.0 procurement model to the current one, one for
 * each type from the root configuration down to a single artifact; each takes an old object and
 * returns its current-model counterpart.
 */
package com.telralix.nexus.procurement.persist.model.v1_1_0.upgrade;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.Configuration;

/**
 * A model upgrade interface.
 */
public interface VersionUpgrade
{

    CProcuredArtifact upgradeCProcuredArtifact(com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredArtifact oldProcuredArtifact);

    CProcuredRepository upgradeCProcuredRepository( com.telralix.nexus.procurement.persist.model.v1_0_0.CProcuredRepository oldProcuredRepository );

    Configuration upgradeConfiguration(com.telralix.nexus.procurement.persist.model.v1_0_0.Configuration oldConfiguration);

}
