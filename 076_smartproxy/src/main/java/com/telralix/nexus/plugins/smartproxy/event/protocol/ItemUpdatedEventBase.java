/*
 * Stores the fields for ItemUpdatedEvent: each string is a value plus a separate presence flag,
 * and the ReceivedBy list is created only when first needed. Every mutator calls loadAndClear
 * before changing state, and setters return this cast to T so calls can be chained.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.util.ArrayList;
import java.util.List;

import org.fusesource.hawtbuf.proto.BaseMessage;

abstract class ItemUpdatedEventBase<T> extends BaseMessage<T> {
  
  private String f_nodeId = null;
  /**
   * Presence is recorded by the flag, not the value, so setNodeId(null) makes hasNodeId true while
   * getNodeId returns null.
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
  private String f_path = null;
  private boolean b_path;
  
  public boolean hasPath() {
    return b_path;
  }
  
  public String getPath() {
    return f_path;
  }
  
  public T setPath(String path) {
    loadAndClear();
    b_path = true;
    f_path = path;
    return (T) this;
  }
  
  public void clearPath() {
    loadAndClear();
    b_path = false;
    f_path = null;
  }
  private List<ReceivedBy> f_receivedBy;
  
  /**
   * A null list and an empty list both read as absent, and serialization, printing and equality
   * rely on this.
   */
  public boolean hasReceivedBy() {
    return f_receivedBy!=null && !f_receivedBy.isEmpty();
  }
  
  /**
   * Creates the list on first call, so the result is never null and can be added to directly, as
   * mergeFrom and mergeUnframed do.
   */
  public List<ReceivedBy> getReceivedByList() {
    if( f_receivedBy == null ) {
      f_receivedBy = new ArrayList<ReceivedBy>();
    }
    return f_receivedBy;
  }
  
  /**
   * Keeps the caller's list object itself, so later changes the caller makes to that list show up
   * in this message.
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
   * Returns null only while no list exists; once a list exists, an index outside it fails in
   * List.get.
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
