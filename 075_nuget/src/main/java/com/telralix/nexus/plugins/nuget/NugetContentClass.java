/*
 * Registers the NuGet content class as a Plexus ContentClass component whose hint equals its id,
 * so other components can inject it with hint "nuget", as the group repository does.
 */
package com.telralix.nexus.plugins.nuget;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.proxy.registry.AbstractIdContentClass;
import org.sonatype.nexus.proxy.registry.ContentClass;

/**
 * NuGet {@link ContentClass}.
 * 
 */
@Component(role = ContentClass.class, hint = NugetContentClass.ID)
public final class NugetContentClass
    extends AbstractIdContentClass
{

    public static final String ID = "nuget";

    public static final String NAME = "NuGet";

    public String getId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

}
