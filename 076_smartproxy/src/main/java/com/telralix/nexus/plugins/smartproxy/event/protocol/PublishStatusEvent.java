/*
 * Holds one repository publishing-status message, made of a node id, a repository id, an enabled
 * flag and a list of ReceivedBy entries, and converts it to and from protobuf wire format through
 * the hawtbuf runtime. Field storage and accessors come from PublishStatusEventBase. This class
 * adds the required-field check, merging, sizing, reading, writing, text output, equality and
 * hashing on top of those accessors. The field numbers are 1 for nodeId, 2 for repoId, 3 for
 * enabled and 4 for receivedBy, and the size, read and write methods must all use them alike.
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
 * Information about a repository publishing status
 * 
 */
@SuppressWarnings( "serial" )
public final class PublishStatusEvent extends PublishStatusEventBase<PublishStatusEvent>
    implements EventMessage<PublishStatusEvent>
{

    /**
     * nodeId, repoId and enabled are all required, so an explicit false for enabled satisfies the
     * check while an unset flag does not. receivedBy may be empty, but each entry must be
     * complete, and an entry's own missing names are passed through prefix with its index, such as
     * receivedBy[0].
     */
    @Override
    public ArrayList<String> missingFields()
    {
        ArrayList<String> missingFields = super.missingFields();
        if ( !hasNodeId() )
            missingFields.add( "nodeId" );
        if ( !hasRepoId() )
            missingFields.add( "repoId" );
        if ( !hasEnabled() )
            missingFields.add( "enabled" );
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
        clearEnabled();
        clearReceivedBy();
    }

    /**
     * Copies by merging this message into a fresh instance, so the copy holds cloned ReceivedBy
     * entries.
     */
    @Override
    public PublishStatusEvent clone()
    {
        return new PublishStatusEvent().mergeFrom( this );
    }

    /**
     * Scalar fields are overwritten only when other has them, including an enabled value of false.
     * Entries from other are cloned and appended after the existing ones, so merging twice
     * duplicates them.
     */
    @Override
    public PublishStatusEvent mergeFrom( PublishStatusEvent other )
    {
        if ( other.hasNodeId() )
            setNodeId( other.getNodeId() );
        if ( other.hasRepoId() )
            setRepoId( other.getRepoId() );
        if ( other.hasEnabled() )
            setEnabled( other.getEnabled() );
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
     * Computes the encoded length without an outer length prefix. Strings count their tag, length
     * varint and bytes, the bool counts its tag and a one-byte varint, and each entry adds its
     * tagged size. Unset fields contribute nothing, and -1 in memoizedSerializedSize means no size
     * has been stored yet.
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

        if ( hasEnabled() )
        {
            size += CodedOutputStream.computeBoolSize( 3, getEnabled() );
        }

        if ( hasReceivedBy() )
        {
            for ( ReceivedBy i : getReceivedByList() )
            {
                size += computeMessageSize( 4, i );
            }
        }

        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Reads tags until the input ends (tag 0) or an end-group tag (wire type 4) appears. A tag is
     * the field number times eight plus the wire type: 10 and 18 are the length-delimited strings
     * in fields 1 and 2, 24 is field 3 as a varint bool (3*8+0), and 34 is field 4 as a
     * length-prefixed nested message (4*8+2). Unknown fields are skipped, a repeated scalar keeps
     * its last value, and each receivedBy tag appends an entry.
     */
    @Override
    public PublishStatusEvent mergeUnframed( final CodedInputStream input )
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
                case 24:
                {
                    setEnabled( input.readBool() );
                    break;
                }
                case 34:
                {
                    getReceivedByList().add( new ReceivedBy().mergeFramed( input ) );
                    break;
                }
            }
        }
    }

    /**
     * Emits the present fields in field-number order with the same numbers used by the size and
     * read methods. The enabled field is written whenever it is set, even when its value is false.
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

        if ( hasEnabled() )
        {
            output.writeBool( 3, getEnabled() );
        }

        if ( hasReceivedBy() )
        {
            for ( ReceivedBy i : getReceivedByList() )
            {
                writeMessage( output, 4, i );
            }
        }
    }

    /**
     * Each parse method builds a new instance, fills it and passes it through checktInitialized
     * before returning it. The framed forms use mergeFramed, the same call that reads each
     * length-prefixed nested receivedBy entry.
     */
    public static PublishStatusEvent parseUnframed( final CodedInputStream data )
        throws InvalidProtocolBufferException, IOException
    {
        return new PublishStatusEvent().mergeUnframed( data ).checktInitialized();
    }

    public static PublishStatusEvent parseUnframed( final Buffer data )
        throws InvalidProtocolBufferException
    {
        return new PublishStatusEvent().mergeUnframed( data ).checktInitialized();
    }

    public static PublishStatusEvent parseUnframed( final byte[] data )
        throws InvalidProtocolBufferException
    {
        return new PublishStatusEvent().mergeUnframed( data ).checktInitialized();
    }

    public static PublishStatusEvent parseUnframed( final InputStream data )
        throws InvalidProtocolBufferException, IOException
    {
        return new PublishStatusEvent().mergeUnframed( data ).checktInitialized();
    }

    public static PublishStatusEvent parseFramed( final CodedInputStream data )
        throws InvalidProtocolBufferException, IOException
    {
        return new PublishStatusEvent().mergeFramed( data ).checktInitialized();
    }

    public static PublishStatusEvent parseFramed( final Buffer data )
        throws InvalidProtocolBufferException
    {
        return new PublishStatusEvent().mergeFramed( data ).checktInitialized();
    }

    public static PublishStatusEvent parseFramed( final byte[] data )
        throws InvalidProtocolBufferException
    {
        return new PublishStatusEvent().mergeFramed( data ).checktInitialized();
    }

    public static PublishStatusEvent parseFramed( final InputStream data )
        throws InvalidProtocolBufferException, IOException
    {
        return new PublishStatusEvent().mergeFramed( data ).checktInitialized();
    }

    @Override
    public String toString()
    {
        return toString( new StringBuilder(), "" ).toString();
    }

    /**
     * Appends one "name: value" line per present field, with prefix in front. An enabled flag
     * prints as true or false. Each receivedBy entry becomes a block from receivedBy[i] { to },
     * and the recursive call indents its contents by two more spaces.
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
        if ( hasEnabled() )
        {
            sb.append( prefix + "enabled: " );
            sb.append( getEnabled() );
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
        return EventMessageType.PUBLISH_STATUS_EVENT;
    }

    /**
     * Only an instance of exactly this class can be equal; the typed overload then compares field
     * by field.
     */
    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        else
        {
            if ( ( obj == null ) || ( obj.getClass() != PublishStatusEvent.class ) )
            {
                return false;
            }
            return equals( (PublishStatusEvent) obj );
        }
    }

    /**
     * Each field must be present in both messages with equal values, or absent in both. An unset
     * enabled flag therefore differs from an explicit false. An empty receivedBy list counts as
     * absent, so it matches a list that was never created.
     */
    public boolean equals( final PublishStatusEvent obj )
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
        if ( hasEnabled() ^ obj.hasEnabled() )
        {
            return false;
        }
        else if ( hasEnabled() )
        {
            if ( getEnabled() != obj.getEnabled() )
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
     * with that field's hash. enabled contributes 3 for true and -3 for false, so the two values
     * hash differently. Absent fields leave the value unchanged, so hashing agrees with equals.
     */
    @Override
    public int hashCode()
    {
        int rc = -1552076455;
        if ( hasNodeId() )
        {
            rc = rc ^= 0x8B652ADD ^ getNodeId().hashCode();
        }
        if ( hasRepoId() )
        {
            rc = rc ^= 0x91B13C4D ^ getRepoId().hashCode();
        }
        if ( hasEnabled() )
        {
            rc = rc ^= 0x03482321 ^ ( getEnabled() ? 3 : -3 );
        }
        if ( hasReceivedBy() )
        {
            rc = rc ^= 0x834ADA38 ^ getReceivedByList().hashCode();
        }
        return rc;
    }
}
