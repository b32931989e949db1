/*
 * Builds a new current-model Configuration from a 1.0.0 one without sharing objects: each pair is
 * recreated and the role list is copied.
 */
package com.telralix.nexus.account.persist.model.v1_0_1.upgrade;

import com.telralix.nexus.account.persist.model.CActivationPair;
import com.telralix.nexus.account.persist.model.Configuration;

/**
 * Copies account settings of version 1.0.0 into the model of version 1.0.1; subclasses change the
 * copy further.
 */
public class BasicVersionUpgrade
{
    public Configuration upgradeConfiguration( com.telralix.nexus.account.persist.model.v1_0_0.Configuration configuration )
    {
        Configuration result = new Configuration();
        // The version string is copied unchanged, so the result still reports the old version
        // until something sets it.
        result.setVersion( configuration.getVersion() );
        for ( com.telralix.nexus.account.persist.model.v1_0_0.CActivationPair old : configuration.getActivationPairs() )
        {
            CActivationPair pair = new CActivationPair();
            pair.setAcountId( old.getAcountId() );
            pair.setActivationCode( old.getActivationCode() );
            result.addActivationPair( pair );
        }
        // setDefaultRoles copies the list, so the old and new models do not share it.
        result.setDefaultRoles( configuration.getDefaultRoles() );
        return result;
    }
}
