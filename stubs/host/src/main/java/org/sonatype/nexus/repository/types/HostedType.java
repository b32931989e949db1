/*
 * Stand-in for the host's repository types: hosted.
 */
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(HostedType.NAME)
public class HostedType
    extends Type
{
  public static final String NAME = "hosted";

  public HostedType() {
    super(NAME);
  }
}
