/*
 * Implements ErrorReportComponent by having getComponent return the fixed COMPONENT label, which
 * names this edition wherever that component name is used in error reports.
 */
package com.telralix.nexus.professional.error.reporting;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.error.report.ErrorReportComponent;

/**
 * Professional branding hint for the {@link ErrorReportComponent} role.
 */
@Component( role = ErrorReportComponent.class )
public class ProfessionalErrorReportComponent
    implements ErrorReportComponent
{
    private static final String COMPONENT = "Nexus Professional";

    public String getComponent()
    {
        return COMPONENT;
    }
}
