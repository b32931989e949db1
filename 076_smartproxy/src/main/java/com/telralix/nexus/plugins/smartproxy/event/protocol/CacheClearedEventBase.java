/*
 * Stores the fields of a cache-cleared message for CacheClearedEvent: three strings and a
 * ClearType, each with its own presence flag, plus a ReceivedBy list created on first use. Each
 * setter and clearer shown calls the inherited loadAndClear before changing state. The setters
 * return the message cast to T, so calls can be chained.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.util.ArrayList;
import java.util.List;

import org.fusesource.hawtbuf.proto.BaseMessage;

abstract class CacheClearedEventBase<T> extends BaseMessage<T>
{
	private String nodeId = null;
    /**
     * Presence comes from this flag, not from the value, so setNodeId(null) still makes hasNodeId
     * true.
     */
    private boolean nodeIdSet;
    public boolean hasNodeId() {
        return nodeIdSet;
    }
    public String getNodeId() {
      return nodeId;
    }
    public T setNodeId(String nodeId) {
      loadAndClear();
      nodeIdSet = true;
      this.nodeId = nodeId;
      return (T)this;
    }
    public void clearNodeId() {
      loadAndClear();
      nodeIdSet = false;
      this.nodeId = null;
    }

	private String repoId = null;
	private boolean repoIdSet;
	public boolean hasRepoId()
	{
	  return repoIdSet;
	}
	
	public String getRepoId()
	{
	  return repoId;
	}
	
	public T setRepoId(String param)
	{
      loadAndClear();
      repoIdSet = true;
      this.repoId = param;
      return (T) this;
	}
	
	public void clearRepoId() {
	  loadAndClear();
      repoIdSet = false;
      this.repoId = null;
	}	

	private String path = null;
	private boolean pathSet;
	public boolean hasPath()
	{
	  return pathSet;
	}
	
	public String getPath()
	{
	  return path;
	}
	
	public T setPath(String param)
	{
      loadAndClear();
      pathSet = true;
      this.path= param;
      return (T) this;
	}
	
	public void clearPath() {
	  loadAndClear();
      pathSet = false;
      this.path = null;
	}	

    private CacheClearedEvent.ClearType type = null;
    private boolean typeSet;
    public boolean hasType() {
        return typeSet;
    }
    public CacheClearedEvent.ClearType getType() {
        return type;
    }
    public T setType(CacheClearedEvent.ClearType type) {
        loadAndClear();
        this.typeSet = true;
        this.type = type;
        return (T)this;
    }
    public void clearType() {
        loadAndClear();
        this.typeSet = false;
        this.type = null;
    }

  /**
   * Stays null until first needed; hasReceivedBy treats null and empty alike, so an empty list
   * counts as absent.
   */
  private List<ReceivedBy> receivedBy;

  public boolean hasReceivedBy() {
    return this.receivedBy != null && !this.receivedBy.isEmpty();
  }

  /**
   * Returns the live list and creates it on the first call. Elements added through it go straight
   * into the message without calling loadAndClear.
   */
  public List<ReceivedBy> getReceivedByList() {
    if(this.receivedBy == null) {
      this.receivedBy = new ArrayList<ReceivedBy>();
    }
    return this.receivedBy;
  }

  /**
   * Keeps the caller's list itself rather than a copy, so later changes to that list show up in
   * this message.
   */
  public T setReceivedByList(List<ReceivedBy> list) {
    loadAndClear();
    this.receivedBy = list;
    return (T) this;
  }

  public int getReceivedByCount() {
    if(this.receivedBy == null)
      return 0;
    return this.receivedBy.size();
  }

  /**
   * Returns null only when no list was ever created; on an existing list, an out-of-range index
   * throws from List.get.
   */
  public ReceivedBy getReceivedBy(int index) {
    if(this.receivedBy == null)
      return null;
    return this.receivedBy.get(index);
  }

  /**
   * index must be below the current size. With no list yet, an empty one is created first, so any
   * index then throws.
   */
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

  public T addAllReceivedBy(Iterable<? extends ReceivedBy> values) {
    loadAndClear();
    addAll(values, getReceivedByList());
    return (T) this;
  }
  
  public void clearReceivedBy() {
    loadAndClear();
    this.receivedBy = null;
  }
	
}
