/*
 * Declares the licensed feature that the dependency report checks before serving a request,
 * exposing fixed identifier, name, description and short-name strings through the AbstractFeature
 * getters and registering itself under the hint ID.
 */
package com.telralix.nexus.plugins.dependencyreport.license;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.licensing.feature.Feature;

@Component( role=Feature.class, hint=DependencyFeature.ID )
public class DependencyFeature extends AbstractFeature
{

    /**
     * This value is also the component hint, and DependencyReportPlexusResource requests its
     * Feature with the literal hint "DependencyReport", so the two strings must stay equal.
     */
    public static final String ID = "DependencyReport";

    public static final String DESCRIPTION = "Dependency Report Plugin";

    public static final String NAME = "Dependency Report";

    public static final String SHORT_NAME = "DEPENDENCY";

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public String getShortName()
    {
        return SHORT_NAME;
    }
    
}
