/*
 * Declares the NuGet plugin as a licensing Feature component registered under its id, returning
 * fixed strings for the id, name, description and short name.
 */
package com.telralix.nexus.plugins.nuget.license;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.licensing.feature.Feature;

/**
 * NuGet Plugin
 * 
 */
@Component(role = Feature.class, hint = NugetFeature.ID)
public final class NugetFeature
    extends AbstractFeature
{

    public static final String ID = "NuGet";

    public static final String DESCRIPTION = "NuGet Plugin";

    /**
     * The name is the same string as the id, "NuGet", and the short name is its upper-case form.
     */
    public static final String NAME = ID;

    public static final String SHORT_NAME = "NUGET";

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
