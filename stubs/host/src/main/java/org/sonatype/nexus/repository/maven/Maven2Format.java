/*
 * Stand-in for the host's Maven format: the format "maven2" (the stand-in has no Maven recipes).
 */
package org.sonatype.nexus.repository.maven;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(Maven2Format.NAME)
public class Maven2Format
    extends Format
{
  public static final String NAME = "maven2";

  public Maven2Format() {
    super(NAME);
  }
}
