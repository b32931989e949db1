/*
 * Registers the custom-metadata licensing feature as a Plexus component whose hint equals ID. Each
 * of the four getters returns one of the fixed constants below, which is how the feature reports
 * its identity to the licensing framework.
 */
package com.telralix.nexus.index.cm.internal.license;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.licensing.feature.Feature;

@Component(role = Feature.class, hint = CustomMetadataFeature.ID)
public class CustomMetadataFeature
    extends AbstractFeature
{

    /**
     * This value doubles as the component hint in the annotation above, so changing it also
     * changes the key the feature is registered under.
     */
    public static final String ID = "CustomMetadata";

    public static final String DESCRIPTION = "Custom Metadata Plugin";

    public static final String NAME = "Custom Metadata";

    public static final String SHORT_NAME = "CSTMMTDT";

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
