/*
 * Stand-in for the host's audit record: who did what, where and when, with free attributes.
 */
package org.sonatype.nexus.audit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuditData
{
  private String domain;

  private String type;

  private String context;

  private Date timestamp;

  private String nodeId;

  private String initiator;

  private final Map<String, Object> attributes = new LinkedHashMap<>();

  public String getDomain() {
    return domain;
  }

  public void setDomain(final String domain) {
    this.domain = domain;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getContext() {
    return context;
  }

  public void setContext(final String context) {
    this.context = context;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(final Date timestamp) {
    this.timestamp = timestamp;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(final String nodeId) {
    this.nodeId = nodeId;
  }

  public String getInitiator() {
    return initiator;
  }

  public void setInitiator(final String initiator) {
    this.initiator = initiator;
  }

  public void setAttributes(final Map<String, Object> attributes) {
    this.attributes.clear();
    this.attributes.putAll(attributes);
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return domain + " " + type + " " + context + " by " + initiator + " " + attributes;
  }
}
