/*
 * Registers the repository security contribution for the Docker format by passing the Format bean
 * qualified with the Docker format name to RepositoryFormatSecurityContributor.
 */
package org.sonatype.nexus.repository.docker.internal;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.security.RepositoryFormatSecurityContributor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The security of Docker repositories.
 */
@Component
@Singleton
public class DockerFormatSecurityContributor
    extends RepositoryFormatSecurityContributor
{
  @Inject
  public DockerFormatSecurityContributor(@Qualifier(DockerFormat.NAME) final Format format) {
    super(format);
  }
}
