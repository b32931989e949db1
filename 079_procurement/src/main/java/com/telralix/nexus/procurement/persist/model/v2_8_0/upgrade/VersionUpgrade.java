/*
 * Declares the one-argument conversions from the v1_1_0 procurement model to the current model,
 * one per type in the configuration tree. BasicVersionUpgrade implements each of them by
 * delegating to an overload that fills a target supplied by the caller.
 */
package com.telralix.nexus.procurement.persist.model.v2_8_0.upgrade;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.CRuleProperty;
import com.telralix.nexus.procurement.persist.model.Configuration;

public interface VersionUpgrade
{
    CProcuredArtifact upgradeCProcuredArtifact( com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredArtifact cProcuredArtifact );
    
    CProcuredRepository upgradeCProcuredRepository( com.telralix.nexus.procurement.persist.model.v1_1_0.CProcuredRepository cProcuredRepository );
    
    CRuleProperty upgradeCRuleProperty( com.telralix.nexus.procurement.persist.model.v1_1_0.CRuleProperty cRuleProperty );
    
    Configuration upgradeConfiguration( com.telralix.nexus.procurement.persist.model.v1_1_0.Configuration configuration );
    
}
