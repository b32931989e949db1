/*
 * Stand-in for the host's format security contributor: the format whose repositories' view permissions it
 * stands for (the stand-in's privileges are wildcard permissions, so it adds none).
 */
package org.sonatype.nexus.repository.security;

import org.sonatype.nexus.repository.Format;

public class RepositoryFormatSecurityContributor
{
  private final Format format;

  public RepositoryFormatSecurityContributor(final Format format) {
    this.format = format;
  }

  public Format getFormat() {
    return format;
  }
}
