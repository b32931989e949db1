/*
 * Stand-in for the host's repository types: proxy.
 */
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(ProxyType.NAME)
public class ProxyType
    extends Type
{
  public static final String NAME = "proxy";

  public ProxyType() {
    super(NAME);
  }
}
