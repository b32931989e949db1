/*
 * Stores the four fields of a publishing-status message and gives each one has, get, set and clear
 * accessors. The class is generic in T, so setters return the concrete subclass for chaining.
 * Every mutator here calls the inherited loadAndClear before it changes state.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.util.ArrayList;
import java.util.List;

import org.fusesource.hawtbuf.proto.BaseMessage;

/**
 * Information about a repository publishing status
 * 
 */
@SuppressWarnings( "serial" )
abstract class PublishStatusEventBase<T> extends BaseMessage<T>
{

    /**
     * Presence lives in b_nodeId, separate from the value, so a nodeId set to null still reads as
     * present until clearNodeId resets both.
     */
    private String f_nodeId = null;
    private boolean b_nodeId;

    public boolean hasNodeId()
    {
        return b_nodeId;
    }

    public String getNodeId()
    {
        return f_nodeId;
    }

    @SuppressWarnings( "unchecked" )
    public T setNodeId( String nodeId )
    {
        loadAndClear();
        b_nodeId = true;
        f_nodeId = nodeId;
        return (T) this;
    }

    public void clearNodeId()
    {
        loadAndClear();
        b_nodeId = false;
        f_nodeId = null;
    }

    private String f_repoId = null;
    private boolean b_repoId;

    public boolean hasRepoId()
    {
        return b_repoId;
    }

    public String getRepoId()
    {
        return f_repoId;
    }

    @SuppressWarnings( "unchecked" )
    public T setRepoId( String repoId )
    {
        loadAndClear();
        b_repoId = true;
        f_repoId = repoId;
        return (T) this;
    }

    public void clearRepoId()
    {
        loadAndClear();
        b_repoId = false;
        f_repoId = null;
    }

    /**
     * f_enabled starts as false and getEnabled returns false when nothing was set. Only hasEnabled
     * tells an explicit false apart from an absent value, and clearEnabled restores both the flag
     * and the default.
     */
    private boolean f_enabled = false;
    private boolean b_enabled;

    public boolean hasEnabled()
    {
        return b_enabled;
    }

    public boolean getEnabled()
    {
        return f_enabled;
    }

    @SuppressWarnings( "unchecked" )
    public T setEnabled( boolean enabled )
    {
        loadAndClear();
        b_enabled = true;
        f_enabled = enabled;
        return (T) this;
    }

    public void clearEnabled()
    {
        loadAndClear();
        b_enabled = false;
        f_enabled = false;
    }

    private List<ReceivedBy> f_receivedBy;

    /**
     * The list has no flag; it counts as present only when it exists and is non-empty.
     */
    public boolean hasReceivedBy()
    {
        return ( f_receivedBy != null && !f_receivedBy.isEmpty() );
    }

    /**
     * Creates the list on first use and returns the live list itself, so edits made through it
     * land directly in this message.
     */
    public List<ReceivedBy> getReceivedByList()
    {
        if ( f_receivedBy == null )
        {
            f_receivedBy = new ArrayList<ReceivedBy>();
        }
        return f_receivedBy;
    }

    @SuppressWarnings( "unchecked" )
    public T setReceivedByList( List<ReceivedBy> receivedBy )
    {
        // Stores the caller's list object itself, so later changes made through that list appear
        // here, and passing null makes the field absent.
        loadAndClear();
        f_receivedBy = receivedBy;
        return (T) this;
    }

    public int getReceivedByCount()
    {
        if ( f_receivedBy == null )
        {
            return 0;
        }
        return f_receivedBy.size();
    }

    /**
     * Returns null when no list has been created; otherwise index must lie within bounds, as
     * List.get requires.
     */
    public ReceivedBy getReceivedBy( int index )
    {
        if ( f_receivedBy == null )
        {
            return null;
        }
        return f_receivedBy.get( index );
    }

    @SuppressWarnings( "unchecked" )
    public T setReceivedBy( int index, ReceivedBy value )
    {
        loadAndClear();
        getReceivedByList().set( index, value );
        return (T) this;
    }

    @SuppressWarnings( "unchecked" )
    public T addReceivedBy( ReceivedBy value )
    {
        loadAndClear();
        getReceivedByList().add( value );
        return (T) this;
    }

    @SuppressWarnings( "unchecked" )
    public T addAllReceivedBy( Iterable<? extends ReceivedBy> collection )
    {
        loadAndClear();
        BaseMessage.addAll( collection, getReceivedByList() );
        return (T) this;
    }

    public void clearReceivedBy()
    {
        loadAndClear();
        f_receivedBy = null;
    }

}
