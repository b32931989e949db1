/*
 * Holds one event message made of a node id, a repository id and a list of ReceivedBy entries, and
 * converts it to and from protobuf wire format through the hawtbuf runtime. Field storage and
 * accessors come from PrefixFileUnpublishedEventBase. This class adds the required-field check,
 * merging, size computation, reading, writing, text output, equality and hashing, all built on
 * those has and get accessors. nodeId is field 1, repoId is field 2 and receivedBy is field 3, and
 * the size, read and write methods must use the same numbers.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.proto.CodedInputStream;
import org.fusesource.hawtbuf.proto.CodedOutputStream;
import org.fusesource.hawtbuf.proto.InvalidProtocolBufferException;
import org.fusesource.hawtbuf.proto.UninitializedMessageException;

/**
 * Signals that the prefix file of a repository was unpublished.
 * 
 */
@SuppressWarnings( "serial" )
public final class PrefixFileUnpublishedEvent extends PrefixFileUnpublishedEventBase<PrefixFileUnpublishedEvent>
    implements EventMessage<PrefixFileUnpublishedEvent>
{

    /**
     * Lists the names of absent required fields. nodeId and repoId must be set, and receivedBy may
     * be empty, but each entry that is present must itself be complete. An entry's own missing
     * names go through prefix with its position, so a gap in the second entry is reported under
     * receivedBy[1] rather than under its bare name.
     */
    @Override
    public ArrayList<String> missingFields()
    {
        ArrayList<String> missingFields = super.missingFields();
        if ( !hasNodeId() )
            missingFields.add( "nodeId" );
        if ( !hasRepoId() )
            missingFields.add( "repoId" );
        if ( hasReceivedBy() )
        {
            List<ReceivedBy> l = getReceivedByList();
            for ( int i = 0; i < l.size(); i++ )
            {
                try
                {
                    l.get( i ).assertInitialized();
                }
                catch ( UninitializedMessageException e )
                {
                    missingFields.addAll( prefix( e.getMissingFields(), "receivedBy[" + i + "]" ) );
                }
            }
        }
        return missingFields;
    }

    @Override
    public void clear()
    {
        super.clear();
        clearNodeId();
        clearRepoId();
        clearReceivedBy();
    }

    /**
     * Copies by merging this message into a fresh instance, so the copy holds clones of the
     * ReceivedBy entries, not the same objects.
     */
    @Override
    public PrefixFileUnpublishedEvent clone()
    {
        return new PrefixFileUnpublishedEvent().mergeFrom( this );
    }

    /**
     * Overwrites nodeId and repoId only when other has them, and appends clones of other's entries
     * after any entries already here. Merging the same source twice therefore doubles the
     * receivedBy list, while the scalar fields simply end up with other's values.
     */
    @Override
    public PrefixFileUnpublishedEvent mergeFrom( PrefixFileUnpublishedEvent other )
    {
        if ( other.hasNodeId() )
            setNodeId( other.getNodeId() );
        if ( other.hasRepoId() )
            setRepoId( other.getRepoId() );
        if ( other.hasReceivedBy() )
        {
            for ( ReceivedBy element : other.getReceivedByList() )
            {
                getReceivedByList().add( element.clone() );
            }
        }
        return this;
    }

    /**
     * Computes the encoded length without an outer length prefix. Each string field counts its
     * tag, its length varint and its UTF-8 bytes, each receivedBy entry adds its own tagged size,
     * and unset fields add nothing. A value of -1 in memoizedSerializedSize means no size has been
     * stored yet.
     */
    @Override
    public int serializedSizeUnframed()
    {
        if ( memoizedSerializedSize != -1 )
            return memoizedSerializedSize;

        int size = 0;
        if ( hasNodeId() )
        {
            size += CodedOutputStream.computeStringSize( 1, getNodeId() );
        }

        if ( hasRepoId() )
        {
            size += CodedOutputStream.computeStringSize( 2, getRepoId() );
        }

        if ( hasReceivedBy() )
        {
            for ( ReceivedBy i : getReceivedByList() )
            {
                size += computeMessageSize( 3, i );
            }
        }

        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Reads one tag at a time until the input ends or an end-group tag (wire type 4) appears. A
     * tag is the field number shifted left three bits plus the wire type. Here 10 is field 1 and
     * 18 is field 2, both length-delimited strings, and 26 is field 3 as a length-prefixed nested
     * message. Unknown tags are skipped, so data with extra fields still parses. A repeated nodeId
     * or repoId keeps the last value, while each receivedBy tag appends another entry.
     */
    @Override
    public PrefixFileUnpublishedEvent mergeUnframed( final CodedInputStream input )
        throws IOException
    {
        while ( true )
        {
            int tag = input.readTag();
            if ( ( tag & 0x07 ) == 4 )
            {
                return this;
            }
            switch ( tag )
            {
                // readTag yields 0 once the input is exhausted, which ends an unframed message.
                case 0:
                    return this;
                default:
                {
                    input.skipField( tag );
                    break;
                }

                case 10:
                {
                    setNodeId( input.readString() );
                    break;
                }
                case 18:
                {
                    setRepoId( input.readString() );
                    break;
                }
                case 26:
                {
                    getReceivedByList().add( new ReceivedBy().mergeFramed( input ) );
                    break;
                }
            }
        }
    }

    /**
     * Writes the present fields in field-number order. An empty receivedBy list writes nothing,
     * exactly like an absent list.
     */
    @Override
    public void writeUnframed( final CodedOutputStream output )
        throws IOException
    {
        if ( hasNodeId() )
        {
            output.writeString( 1, getNodeId() );
        }

        if ( hasRepoId() )
        {
            output.writeString( 2, getRepoId() );
        }

        if ( hasReceivedBy() )
        {
            for ( ReceivedBy i : getReceivedByList() )
            {
                writeMessage( output, 3, i );
            }
        }
    }

    /**
     * Each parse method builds a new instance, fills it from the data and passes it through
     * checktInitialized before returning it. The framed forms use mergeFramed, the same call that
     * reads each length-prefixed nested receivedBy entry.
     */
    public static PrefixFileUnpublishedEvent parseUnframed( final CodedInputStream data )
        throws InvalidProtocolBufferException, IOException
    {
        return new PrefixFileUnpublishedEvent().mergeUnframed( data ).checktInitialized();
    }

    public static PrefixFileUnpublishedEvent parseUnframed( final Buffer data )
        throws InvalidProtocolBufferException
    {
        return new PrefixFileUnpublishedEvent().mergeUnframed( data ).checktInitialized();
    }

    public static PrefixFileUnpublishedEvent parseUnframed( final byte[] data )
        throws InvalidProtocolBufferException
    {
        return new PrefixFileUnpublishedEvent().mergeUnframed( data ).checktInitialized();
    }

    public static PrefixFileUnpublishedEvent parseUnframed( final InputStream data )
        throws InvalidProtocolBufferException, IOException
    {
        return new PrefixFileUnpublishedEvent().mergeUnframed( data ).checktInitialized();
    }

    public static PrefixFileUnpublishedEvent parseFramed( final CodedInputStream data )
        throws InvalidProtocolBufferException, IOException
    {
        return new PrefixFileUnpublishedEvent().mergeFramed( data ).checktInitialized();
    }

    public static PrefixFileUnpublishedEvent parseFramed( final Buffer data )
        throws InvalidProtocolBufferException
    {
        return new PrefixFileUnpublishedEvent().mergeFramed( data ).checktInitialized();
    }

    public static PrefixFileUnpublishedEvent parseFramed( final byte[] data )
        throws InvalidProtocolBufferException
    {
        return new PrefixFileUnpublishedEvent().mergeFramed( data ).checktInitialized();
    }

    public static PrefixFileUnpublishedEvent parseFramed( final InputStream data )
        throws InvalidProtocolBufferException, IOException
    {
        return new PrefixFileUnpublishedEvent().mergeFramed( data ).checktInitialized();
    }

    @Override
    public String toString()
    {
        return toString( new StringBuilder(), "" ).toString();
    }

    /**
     * Appends one "name: value" line per present field, with prefix in front. Each receivedBy
     * entry becomes a block opened by receivedBy[i] { and closed by }, and the recursive call
     * indents the entry's contents by two more spaces for each level of nesting.
     */
    public StringBuilder toString( final StringBuilder sb, final String prefix )
    {
        if ( hasNodeId() )
        {
            sb.append( prefix + "nodeId: " );
            sb.append( getNodeId() );
            sb.append( "\n" );
        }
        if ( hasRepoId() )
        {
            sb.append( prefix + "repoId: " );
            sb.append( getRepoId() );
            sb.append( "\n" );
        }
        if ( hasReceivedBy() )
        {
            List<ReceivedBy> l = getReceivedByList();
            for ( int i = 0; i < l.size(); i++ )
            {
                sb.append( prefix + "receivedBy[" + i + "] {\n" );
                l.get( i ).toString( sb, prefix + "  " );
                sb.append( prefix + "}\n" );
            }
        }
        return sb;
    }

    @Override
    public EventMessageType type()
    {
        return EventMessageType.PREFIX_FILE_UNPUBLISHED_EVENT;
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        else
        {
            if ( ( obj == null ) || ( obj.getClass() != PrefixFileUnpublishedEvent.class ) )
            {
                return false;
            }
            return equals( (PrefixFileUnpublishedEvent) obj );
        }
    }

    /**
     * Two messages match when each field is either present in both with equal values or absent in
     * both. Because hasReceivedBy is false for an empty list, a message with an empty list equals
     * one that never created a list. Non-empty lists are compared entry by entry, in order.
     */
    public boolean equals( final PrefixFileUnpublishedEvent obj )
    {
        if ( hasNodeId() ^ obj.hasNodeId() )
        {
            return false;
        }
        else if ( hasNodeId() )
        {
            if ( !getNodeId().equals( obj.getNodeId() ) )
            {
                return false;
            }
        }
        if ( hasRepoId() ^ obj.hasRepoId() )
        {
            return false;
        }
        else if ( hasRepoId() )
        {
            if ( !getRepoId().equals( obj.getRepoId() ) )
            {
                return false;
            }
        }
        if ( hasReceivedBy() ^ obj.hasReceivedBy() )
        {
            return false;
        }
        else if ( hasReceivedBy() )
        {
            if ( !getReceivedByList().equals( obj.getReceivedByList() ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from a fixed seed and, for each present field, XORs in a per-field constant combined
     * with that field's hash. Absent fields leave the value unchanged, so hashing agrees with
     * equals, including in the empty-list case.
     */
    @Override
    public int hashCode()
    {
        int rc = -1728169069;
        if ( hasNodeId() )
        {
            rc = rc ^= 0x8B652ADD ^ getNodeId().hashCode();
        }
        if ( hasRepoId() )
        {
            rc = rc ^= 0x91B13C4D ^ getRepoId().hashCode();
        }
        if ( hasReceivedBy() )
        {
            rc = rc ^= 0x834ADA38 ^ getReceivedByList().hashCode();
        }
        return rc;
    }
}
