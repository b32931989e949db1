/*
 * Registers the archive browser as a licensable feature, using the component hint ID. Each getter
 * returns one of the constants below.
 */
package com.telralix.nexus.plugins.archive_browser.license;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.licensing.feature.Feature;

@Component( role = Feature.class, hint = ArchiveBrowserFeature.ID )
public class ArchiveBrowserFeature extends AbstractFeature {

    public static final String ID = "ArchiveBrowser";
    public static final String DESCRIPTION = "Archive Browser Plugin";
    public static final String NAME = "Archive Browser";
    public static final String SHORT_NAME = "ARCHVBRWSR";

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
