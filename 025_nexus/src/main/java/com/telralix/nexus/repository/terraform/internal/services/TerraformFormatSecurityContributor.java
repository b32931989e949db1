/*
 * Supplies repository security for the terraform format. It passes the format bean chosen by the
 * terraform qualifier to the shared contributor base class, which does all the work.
 */
package com.telralix.nexus.repository.terraform.internal.services;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Terraform repository format security contributor.
 */
@Component
@Singleton
public class TerraformFormatSecurityContributor
    extends RepositoryFormatSecurityContributor
{
  @Inject
  public TerraformFormatSecurityContributor(@Qualifier("terraform") final Format format) {
    super(format);
  }
}
