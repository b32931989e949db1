/*
 * Declares the licensable CLM staging feature, registered under the same name as its ID constant.
 * Each getter returns one of the fixed string constants, so the ID, name, short name and
 * description never change at runtime.
 */
package com.telralix.nexus.clm.license;

import javax.inject.Named;

import org.sonatype.licensing.feature.AbstractFeature;

@Named(ClmStagingFeature.ID)
public class ClmStagingFeature
    extends AbstractFeature
{
    public static final String ID = "CLMStaging";
    
    public static final String DESCRIPTION = "CLM Staging Integration";

    public static final String NAME = "CLM Staging";

    public static final String SHORT_NAME = "CLMSTAGING";
    
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }
}
