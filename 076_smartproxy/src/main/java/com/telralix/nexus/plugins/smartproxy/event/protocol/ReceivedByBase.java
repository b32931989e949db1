/*
 * Holds the nodeId field and a separate presence flag for the ReceivedBy message. Each setter and
 * clearer calls loadAndClear first and returns the concrete type T so calls can be chained.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import org.fusesource.hawtbuf.proto.BaseMessage;

abstract class ReceivedByBase<T> extends BaseMessage<T> {
  
  private java.lang.String nodeId = null;
  /**
   * Tracks presence apart from the value, so setNodeId(null) still counts as set.
   */
  private boolean nodeIdSet;

   
  public boolean hasNodeId() {
    return nodeIdSet;
  }
  public java.lang.String getNodeId() {
    return nodeId;
  }
  public T setNodeId(java.lang.String nodeId) {
    loadAndClear();
    this.nodeIdSet = true;
    this.nodeId = nodeId;
    return (T)this;
  }
  public void clearNodeId() {
    loadAndClear();
    this.nodeIdSet = false;
    this.nodeId = null;
  }
  
}
