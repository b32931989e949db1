/*
 * Registers the licensing feature under the hint UserAccount and gives the AbstractFeature base
 * its fixed id, name, description and short name from the public constants.
 */
package com.telralix.nexus.account.license;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.licensing.feature.Feature;

@Component( role = Feature.class, hint = "UserAccount" )
public class UserAccountFeature
    extends AbstractFeature
{

    /**
     * Same value as the component hint, so a lookup by hint and getId agree.
     */
    public static final String ID = "UserAccount";

    public static final String DESCRIPTION = "User Account Plugin";

    public static final String NAME = "User Account";

    public static final String SHORT_NAME = "USERACCT";

    public String getId()
    {
        return ID;
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public String getShortName() {
        return SHORT_NAME;
    }

}
