/*
 * Stand-in for the host's edition API: one edition of the server; the start picks the first active one by order.
 */
package org.sonatype.nexus.bootstrap.entrypoint.edition;

import org.springframework.core.Ordered;

public interface NexusEdition
    extends Ordered
{
  String getId();

  String getName();

  String getShortName();

  boolean isActive();
}
