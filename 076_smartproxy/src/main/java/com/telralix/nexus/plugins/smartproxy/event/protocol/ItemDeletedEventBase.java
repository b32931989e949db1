/*
 * Stores the fields behind ItemDeletedEvent. Each string field has a value and a presence flag,
 * while receivedBy is a list created on demand and present only when non-empty. All setters and
 * clear methods call the inherited loadAndClear before changing state. Setters return this cast to
 * T for chaining.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.util.ArrayList;
import java.util.List;

import org.fusesource.hawtbuf.proto.BaseMessage;

abstract class ItemDeletedEventBase<T> extends BaseMessage<T> {
    private String f_nodeId = null;
    private boolean b_nodeId;
    
    public boolean hasNodeId() {
        return b_nodeId;
    }

    public String getNodeId() {
        return f_nodeId;
    }

    /**
     * The flag becomes true even for a null nodeId, so hasNodeId then reports present.
     */
    public T setNodeId(String nodeId) {
        this.loadAndClear();
        this.b_nodeId = true;
        this.f_nodeId = nodeId;
        return (T) this;
    }
    
    public void clearNodeId() {
        this.loadAndClear();
        this.b_nodeId = false;
        this.f_nodeId = null;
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
        this.loadAndClear();
        this.b_repoId = true;
        this.f_repoId = repoId;
        return (T) this;
    }
    
    public void clearRepoId() {
        this.loadAndClear();
        this.b_repoId = false;
        this.f_repoId = null;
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
        this.loadAndClear();
        this.b_path = true;
        this.f_path = path;
        return (T) this;
    }
    
    public void clearPath() {
        this.loadAndClear();
        this.b_path = false;
        this.f_path = null;
    }
    private List<ReceivedBy> f_receivedBy;
    
    public boolean hasReceivedBy() {
        // An existing but empty list is treated as absent by writing, sizing, equals and hashCode.
        return f_receivedBy != null  && !f_receivedBy.isEmpty() ;
    }

    public List<ReceivedBy> getReceivedByList() {
        // Lazily creates the list so it can be added to in place. Unlike the setters, this path
        // does not call loadAndClear.
        if( f_receivedBy == null ) {
            f_receivedBy = new ArrayList<ReceivedBy>();
        }
        return f_receivedBy;
    }

    public T setReceivedByList(List<ReceivedBy> receivedBy) {
        this.loadAndClear();
        // Keeps a reference to the caller's list, so later changes to that list affect this
        // message.
        this.f_receivedBy = receivedBy;
        return (T) this;
    }
    
    public int getReceivedByCount() {
        if( f_receivedBy == null ) 
            return 0;
        else
            return f_receivedBy.size();
    }
    
    public ReceivedBy getReceivedBy( int index ) {
        // Returns null before the list exists. After that, a bad index throws as List.get does.
        if( f_receivedBy == null ) 
            return null;
        else
            return f_receivedBy.get(index);
    }
        
    public T setReceivedBy( int index, ReceivedBy value ) {
        this.loadAndClear();
        // Replaces an existing position only, so index must be less than getReceivedByCount.
        this.getReceivedByList().set(index, value);
        return (T) this;
    }
    public T addReceivedBy( ReceivedBy value ) {
        this.loadAndClear();
        this.getReceivedByList().add(value);
        return (T) this;
    }
    public T addAllReceivedBy(Iterable<? extends ReceivedBy> collection) {
        this.loadAndClear();
        addAll(collection, this.getReceivedByList());
        return (T) this;
    }

    public void clearReceivedBy() {
        this.loadAndClear();
        // Sets the list to null. A later getReceivedByList call starts a new empty list.
        this.f_receivedBy = null;
    }


}
