/*
 * Holds the fields of a cache-expired event message on top of hawtbuf's BaseMessage. There are
 * three optional strings, each paired with a flag that records whether it was set, and two
 * repeated fields: a list of expire types and a list of received-by records. Every setter, adder
 * and clear method first calls the inherited loadAndClear, then changes state. Setters and adders
 * return this cast to T, so calls chain on the concrete subclass. The repeated lists are created
 * lazily on first access.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.util.ArrayList;
import java.util.List;

import org.fusesource.hawtbuf.proto.BaseMessage;

@SuppressWarnings({
    "UnusedDeclaration"
})
abstract class CacheExpiredEventBase<T>
    extends BaseMessage<T>
{
  private String nodeId = null;

  // Tracks presence apart from the value, so setNodeId(null) still counts as set and hasNodeId
  // then returns true.
  private boolean nodeIdSet;

  public boolean hasNodeId() {
    return nodeIdSet;
  }

  public String getNodeId() {
    return nodeId;
  }

  public T setNodeId(String nodeId) {
    // Runs before the change so a serialized size memoized by the message is not reused for the
    // new content.
    this.loadAndClear();
    this.nodeIdSet = true;
    this.nodeId = nodeId;
    return (T)this;
  }

  public void clearNodeId() {
    this.loadAndClear();
    this.nodeIdSet = false;
    this.nodeId = null;
  }

  private String repoId = null;

  private boolean repoIdSet;

  public boolean hasRepoId() {
    return repoIdSet;
  }

  public String getRepoId() {
    return repoId;
  }

  public T setRepoId(String repoId) {
    this.loadAndClear();
    this.repoIdSet = true;
    this.repoId = repoId;
    return (T)this;
  }

  public void clearRepoId() {
    this.loadAndClear();
    this.repoIdSet = false;
    this.repoId = null;
  }

  private String path = null;

  private boolean pathSet;

  public boolean hasPath() {
    return pathSet;
  }

  public String getPath() {
    return path;
  }

  public T setPath(String path) {
    this.loadAndClear();
    this.pathSet = true;
    this.path = path;
    return (T)this;
  }

  public void clearPath() {
    this.loadAndClear();
    this.pathSet = false;
    this.path = null;
  }

  // Null until first needed; null and an empty list both read as no types, with a count of 0.
  private List<CacheExpiredEvent.ExpireType> types;

  public boolean hasTypes() {
    // An empty list counts as absent, unlike the flag-based string fields above.
    return this.types != null && !this.types.isEmpty();
  }

  // Allocates the list on first call, so even a read-only caller leaves an empty list behind;
  // setTypes and addTypes go through here so they work on a fresh message.
  public List<CacheExpiredEvent.ExpireType> getTypesList() {
    if( this.types == null ) {
      this.types = new ArrayList<CacheExpiredEvent.ExpireType>();
    }
    return this.types;
  }

  // Stores the caller's list reference as given, so later changes to that list show through this
  // message; passing null makes the field absent again.
  public T setTypesList(List<CacheExpiredEvent.ExpireType> types) {
    this.loadAndClear();
    this.types = types;
    return (T)this;
  }

  public int getTypesCount() {
    if( this.types==null ) {
      return 0;
    }
    return this.types.size();
  }

  // Returns null only when no list exists; on an existing list, an index outside 0..count-1 throws
  // IndexOutOfBoundsException from List.get.
  public CacheExpiredEvent.ExpireType getTypes(int index) {
    if( this.types==null ) {
      return null;
    }
    return this.types.get(index);
  }

  // On a fresh message the list is empty, so any index here throws IndexOutOfBoundsException; set
  // only replaces existing entries, and addTypes appends.
  public T setTypes(int index, CacheExpiredEvent.ExpireType value) {
    this.loadAndClear();
    getTypesList().set(index, value);
    return (T)this;
  }

  
  public T addTypes(CacheExpiredEvent.ExpireType value) {
    this.loadAndClear();
    getTypesList().add(value);
    return (T)this;
  }

  public T addAllTypes(Iterable<? extends CacheExpiredEvent.ExpireType> collection) {
    this.loadAndClear();
    // addAll is inherited from BaseMessage and appends the collection's elements to the lazily
    // created list.
    addAll(collection, getTypesList());
    return (T)this;
  }

  public void clearTypes() {
    this.loadAndClear();
    // Drops the list entirely rather than emptying it, so the next getTypesList allocates a new
    // one.
    this.types = null;
  }

  // Uses the same lazy, reference-holding scheme as types, here for the received-by records.
  private List<ReceivedBy> receivedBy;

  public boolean hasReceivedBy() {
    return this.receivedBy != null && !this.receivedBy.isEmpty();
  }

  public List<ReceivedBy> getReceivedByList() {
    if( this.receivedBy == null ) {
      this.receivedBy = new ArrayList<ReceivedBy>();
    }
    return this.receivedBy;
  }

  public T setReceivedByList(List<ReceivedBy> receivedBy) {
    this.loadAndClear();
    this.receivedBy = receivedBy;
    return (T)this;
  }

  public int getReceivedByCount() {
    if( this.receivedBy==null ) {
      return 0;
    }
    return this.receivedBy.size();
  }

  public ReceivedBy getReceivedBy(int index) {
    if( this.receivedBy==null ) {
      return null;
    }
    return this.receivedBy.get(index);
  }

  public T setReceivedBy(int index, ReceivedBy value) {
    this.loadAndClear();
    getReceivedByList().set(index, value);
    return (T)this;
  }

  
  public T addReceivedBy(ReceivedBy value) {
    this.loadAndClear();
    getReceivedByList().add(value);
    return (T)this;
  }

  public T addAllReceivedBy(Iterable<? extends ReceivedBy> collection) {
    this.loadAndClear();
    addAll(collection, getReceivedByList());
    return (T)this;
  }

  public void clearReceivedBy() {
    this.loadAndClear();
    this.receivedBy = null;
  }

}
