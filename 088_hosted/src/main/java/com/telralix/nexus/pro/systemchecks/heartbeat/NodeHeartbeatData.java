/*
 * Holds one heartbeat row's hostname and node facts, and parses the stored JSON text of the facts
 * into a map as soon as the setter is called, so nodeInfo returns a map, not text.
 */
package com.telralix.nexus.pro.systemchecks.heartbeat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.sonatype.nexus.node.datastore.NodeHeartbeat;

/**
 * {@link NodeHeartbeat} data; the node's facts are stored as JSON.
 */
public class NodeHeartbeatData
    implements NodeHeartbeat
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private String hostname;

  private Map<String, Object> nodeInfo = Map.of();

  @Override
  public String hostname() {
    return hostname;
  }

  public void setHostname(final String hostname) {
    this.hostname = hostname;
  }

  @Override
  public Map<String, Object> nodeInfo() {
    return nodeInfo;
  }

  public void setNodeInfo(final String json) {
    try {
      // Null JSON leaves an empty map; otherwise '{"cpus":4}' gives a map from "cpus" to 4.
      // Malformed JSON becomes an UncheckedIOException, so the setter declares no checked
      // exception.
      this.nodeInfo = json == null ? Map.of() : MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
