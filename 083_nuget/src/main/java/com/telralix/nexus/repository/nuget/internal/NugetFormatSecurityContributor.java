/*
 * Sets up repository security for the NuGet format by handing the "nuget"-qualified Format bean to
 * RepositoryFormatSecurityContributor, and all further behaviour lives in that superclass.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Nuget format {@link RepositoryFormatSecurityContributor} component.
 *
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetFormatSecurityContributor
    extends RepositoryFormatSecurityContributor
{
  /**
   * The qualifier ties this injection to the Format bean registered under NugetFormat.NAME.
   */
  @Autowired
  public NugetFormatSecurityContributor(@Qualifier(NugetFormat.NAME) final Format format) {
	  super(format);
  }
}
