/*
 * Stores the fields for PrefixFilePublishedEvent: nodeId and repoId each as a value plus a
 * presence flag, and a ReceivedBy list created when first needed. Every mutator calls loadAndClear
 * first, and setters return this cast to T for chaining.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.util.ArrayList;
import java.util.List;

import org.fusesource.hawtbuf.proto.BaseMessage;

abstract class PrefixFilePublishedEventBase<T> extends BaseMessage<T> {
  
  private String f_nodeId = null;
  /**
   * The flag alone decides presence, so a null value can still be present.
   */
  private boolean b_nodeId;
  
  public boolean hasNodeId() {
    return b_nodeId;
  }
  
  public String getNodeId() {
    return f_nodeId;
  }
  
  public T setNodeId(String nodeId) {
    loadAndClear();
    b_nodeId = true;
    f_nodeId = nodeId;
    return (T) this;
  }
  
  public void clearNodeId() {
    loadAndClear();
    b_nodeId = false;
    f_nodeId = null;
  }
  private String f_repoId = null;
  private boolean b_repoId;
  /**
   * Stays null until getReceivedByList or a mutator creates it; clearReceivedBy sets it back to
   * null.
   */
  private List<ReceivedBy> f_receivedBy;
  
  public boolean hasRepoId() {
    return b_repoId;
  }
  
  public String getRepoId() {
    return f_repoId;
  }
  
  public T setRepoId(String repoId) {
    loadAndClear();
    b_repoId = true;
    f_repoId = repoId;
    return (T) this;
  }
  
  public void clearRepoId() {
    loadAndClear();
    b_repoId = false;
    f_repoId = null;
  }
  
  public boolean hasReceivedBy() {
    return f_receivedBy!=null && !f_receivedBy.isEmpty();
  }
  
  /**
   * Never returns null, so callers can add entries directly.
   */
  public List<ReceivedBy> getReceivedByList() {
    if( f_receivedBy == null ) {
      f_receivedBy = new ArrayList<ReceivedBy>();
    }
    return f_receivedBy;
  }
  
  /**
   * Stores the given list object itself rather than a copy, so the caller and this message share
   * it.
   */
  public T setReceivedByList(List<ReceivedBy> receivedBy) {
    loadAndClear();
    f_receivedBy = receivedBy;
    return (T) this;
  }
  
  public int getReceivedByCount() {
    if( f_receivedBy == null ) {
      return 0;
    }
    return f_receivedBy.size();
  }
  
  /**
   * Returns null only when no list exists yet; otherwise an out-of-range index fails in List.get.
   */
  public ReceivedBy getReceivedBy(int index) {
    if( f_receivedBy == null ) {
      return null;
    }
    return f_receivedBy.get(index);
  }
  
  public T setReceivedBy(int index, ReceivedBy value) {
    loadAndClear();
    getReceivedByList().set(index, value);
    return (T) this;
  }
  
  public T addReceivedBy(ReceivedBy value) {
    loadAndClear();
    getReceivedByList().add(value);
    return (T) this;
  }
  
  public T addAllReceivedBy(Iterable<? extends ReceivedBy> collection) {
    loadAndClear();
    addAll(collection, getReceivedByList());
    return (T) this;
  }
  
  public void clearReceivedBy() {
    loadAndClear();
    f_receivedBy = null;
  }
}
