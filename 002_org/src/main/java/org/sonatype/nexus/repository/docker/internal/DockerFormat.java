package org.sonatype.nexus.repository.docker.internal;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The Docker registry format.
 */
@Component
@Qualifier(DockerFormat.NAME)
@Singleton
public class DockerFormat
    extends Format
{
  /**
   * Format name, also the qualifier of this format's beans.
   */
  public static final String NAME = "docker";

  public DockerFormat() {
    super(NAME);
  }
}
