package com.telralix.nexus.professional.error.reporting;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.error.report.ErrorReportComponent;

/**
 * Picked up by JSR-330 injection as one shared ErrorReportComponent instance.
 */
@Named
@Singleton
public class ProfessionalErrorReportComponent
    implements ErrorReportComponent
{
    private final static String COMPONENT = "Nexus Professional";

    public String getComponent()
    {
        return COMPONENT;
    }
}
