/*
 * Defines the NuGet repository format named "nuget" and registers it as a singleton bean under
 * that qualifier, so that other components, such as the security contributor, can inject it by
 * name.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Nuget format.
 */
@Component
@Qualifier(NugetFormat.NAME)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetFormat
    extends Format
{
	public static final String NAME = "nuget";

	public NugetFormat() {
		super(NAME);
	}
}
