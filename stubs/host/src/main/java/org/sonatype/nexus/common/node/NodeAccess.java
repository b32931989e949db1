/*
 * Stand-in for the host's node access: the id of this server node, made at start.
 */
package org.sonatype.nexus.common.node;

import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class NodeAccess
{
  private final String id = UUID.randomUUID().toString().toUpperCase();

  public String getId() {
    return id;
  }
}
