/*
 * Declares the licensing feature for the branding plugin as a Plexus Feature component. The
 * component hint and getId both use ID, so they always match. Each getter returns one of the four
 * constants, so the id, name, description and short name are fixed strings.
 */
package com.telralix.nexus.branding.license;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.licensing.feature.Feature;

@Component( role = Feature.class, hint = BrandingFeature.ID )
public class BrandingFeature
    extends AbstractFeature
{

    public static final String ID = "Branding";

    public static final String DESCRIPTION = "Branding Plugin";

    public static final String NAME = "Branding";

    public static final String SHORT_NAME = "BRANDING";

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
