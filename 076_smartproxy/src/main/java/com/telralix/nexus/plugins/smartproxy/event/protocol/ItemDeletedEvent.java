/*
 * Encodes, decodes, copies and compares the event message reported as ITEM_DELETED_EVENT, made of
 * nodeId, repoId, path and repeated ReceivedBy entries held in ItemDeletedEventBase. Output is
 * produced by writeUnframed and sized by serializedSizeUnframed. Input is read by mergeUnframed,
 * which the static parse methods call before checktInitialized. The field numbers 1 to 4 and the
 * reader's tags 10, 18, 26 and 34 must change together.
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

public final class ItemDeletedEvent extends ItemDeletedEventBase<ItemDeletedEvent> implements ContentEventMessage<ItemDeletedEvent> {

    /**
     * Lists nodeId, repoId and path when they are unset, then asserts every receivedBy entry and
     * adds its missing names under an index prefix, such as "receivedBy[0]" for the first entry.
     * An empty list adds nothing.
     */
    public ArrayList<String> missingFields() {
        ArrayList<String> missingFields = super.missingFields();
        if (!hasNodeId()) {
            missingFields.add("nodeId");
        }
        
        if (!hasRepoId()) {
            missingFields.add("repoId");
        }
        
        if (!hasPath()) {
            missingFields.add("path");
        }
        
        if (hasReceivedBy()) {
            List<ReceivedBy> l = getReceivedByList();
            for( int i=0;i < l.size(); i++) {
                try {
                    l.get(i).assertInitialized();
                } catch (UninitializedMessageException e) {
                    missingFields.addAll( prefix(e.getMissingFields(),"receivedBy["+i+"]" ) );
                }
            }
        }
        return missingFields;
    }

    public void clear() {
        super.clear();
        this.clearNodeId();
        this.clearRepoId();
        this.clearPath();
        this.clearReceivedBy();
    }

    public ItemDeletedEvent clone() {
        // Builds the copy by merging into a new instance, so the receivedBy entries are cloned and
        // not shared.
        return new ItemDeletedEvent().mergeFrom(this);
    }

    /**
     * Copies only the scalar fields that other has set, and appends clones of its entries after
     * the existing ones: 2 entries here plus 3 from other gives 5.
     */
    public ItemDeletedEvent mergeFrom(ItemDeletedEvent other) {
        if (other.hasNodeId()) {
            this.setNodeId(other.getNodeId());
        }
        if (other.hasRepoId()) {
            this.setRepoId(other.getRepoId());
        }
        if (other.hasPath()) {
            this.setPath(other.getPath());
        }
        if (other.hasReceivedBy()) {
            for(ReceivedBy element: other.getReceivedByList()) {
                this.getReceivedByList().add(element.clone());
            }
        }
        return this;
    }

    public int serializedSizeUnframed() {
        // -1 means no size has been computed yet. Any other value is reused without recomputing.
        if (memoizedSerializedSize != -1)
            return memoizedSerializedSize;

        int size = 0;
        if (hasNodeId()) {
            size += CodedOutputStream.computeStringSize(1, getNodeId());
        }
        if (hasRepoId()) {
            size += CodedOutputStream.computeStringSize(2, getRepoId());
        }
        if (hasPath()) {
            size += CodedOutputStream.computeStringSize(3, getPath());
        }
        if (hasReceivedBy()) {
            for (ReceivedBy i: getReceivedByList()) {
                size += computeMessageSize(4, i);
            }
        }
        memoizedSerializedSize = size;
        return size;
    }

    public ItemDeletedEvent mergeUnframed(CodedInputStream input) throws IOException {
        while (true) {
            // Each tag is field*8+wiretype: 10, 18, 26 and 34 stand for fields 1 to 4 with the
            // length-delimited wire type 2.
            int tag = input.readTag();            
            // Wire type 4 ends a group, so decoding returns with the fields read so far.
            if ((tag & 0x07) == 4) {
                return this;
            }
            switch (tag) {
            // A zero tag, which protobuf readers return at the end of input, ends decoding.
            case 0:
                return this;
            
            case 10: {
                setNodeId(input.readString());
                break;
            }           
            case 18: {
                setRepoId(input.readString());
                break;
            }           
            case 26: {
                setPath(input.readString());
                break;
            }           
            case 34: {
                // Every field-4 occurrence appends one framed entry, so repeated entries build up
                // in order.
                getReceivedByList().add(new ReceivedBy().mergeFramed(input));
                break;
            }           
            default: {
                // Unrecognised fields are skipped rather than failing the decode.
                input.skipField(tag);
            }
            }
        }
    }

    public void writeUnframed(CodedOutputStream output) throws IOException {
        // Emits present fields in field-number order, using the numbers the reader matches. An
        // empty receivedBy list emits nothing.
        if (hasNodeId()) {
            output.writeString(1,getNodeId());
        }
        if (hasRepoId()) {
            output.writeString(2,getRepoId());
        }
        if (hasPath()) {
            output.writeString(3,getPath());
        }
        if (hasReceivedBy()) {
            for (ReceivedBy i: getReceivedByList()) {
                writeMessage(output, 4, i);
            }
        }
    }

    /**
     * Decodes into a new instance, then returns it through the inherited checktInitialized. The
     * overloads differ only in their source type.
     */
    public static ItemDeletedEvent parseUnframed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {        
        return new ItemDeletedEvent().mergeUnframed(data).checktInitialized();
    }

    public static ItemDeletedEvent parseUnframed(Buffer data) throws InvalidProtocolBufferException {
        return new ItemDeletedEvent().mergeUnframed(data).checktInitialized();
    }

    public static ItemDeletedEvent parseUnframed(byte[] data) throws InvalidProtocolBufferException {
        return new ItemDeletedEvent().mergeUnframed(data).checktInitialized();
        
    }

    public static ItemDeletedEvent parseUnframed(InputStream data) throws InvalidProtocolBufferException, IOException {
        return new ItemDeletedEvent().mergeUnframed(data).checktInitialized();
    }

    /**
     * Same as the unframed parsers, but decoding goes through mergeFramed.
     */
    public static ItemDeletedEvent parseFramed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {        
        return new ItemDeletedEvent().mergeFramed(data).checktInitialized();
    }

    public static ItemDeletedEvent parseFramed(Buffer data) throws InvalidProtocolBufferException {
        return new ItemDeletedEvent().mergeFramed(data).checktInitialized();
    }

    public static ItemDeletedEvent parseFramed(byte[] data) throws InvalidProtocolBufferException {
        return new ItemDeletedEvent().mergeFramed(data).checktInitialized();
        
    }

    public static ItemDeletedEvent parseFramed(InputStream data) throws InvalidProtocolBufferException, IOException {
        return new ItemDeletedEvent().mergeFramed(data).checktInitialized();
    }

    public String toString() {
        return toString(new StringBuilder(), "").toString();
    }
    
    /**
     * Writes one prefixed "name: value" line per present field. Each receivedBy entry is printed
     * between "receivedBy[i] {" and "}", and its fields are indented two more spaces.
     */
    public StringBuilder toString(StringBuilder sb, String prefix) {
        if (hasNodeId()) {
            sb.append(prefix + "nodeId: ");
            sb.append(getNodeId());
            sb.append("\n");
        }        
        if (hasRepoId()) {
            sb.append(prefix + "repoId: ");
            sb.append(getRepoId());
            sb.append("\n");
        }        
        if (hasPath()) {
            sb.append(prefix + "path: ");
            sb.append(getPath());
            sb.append("\n");
        }        
        if (hasReceivedBy()) {
            List<ReceivedBy> l = getReceivedByList();
            for( int i=0;i < l.size(); i++) {
                sb.append(prefix+"receivedBy["+i+"] {\n");
                l.get(i).toString(sb, prefix+"  ");
                sb.append(prefix+"}\n");
            }
        }
        return sb;
    }

    @Override
    public EventMessageType type() {
        return EventMessageType.ITEM_DELETED_EVENT;
    }
    
    public boolean equals(Object obj) {
        if( obj==this )
            return true;
        if( obj==null || obj.getClass() != ItemDeletedEvent.class )
            return false;
        return equals((ItemDeletedEvent) obj);
    }

    /**
     * A field set on one side and unset on the other fails the XOR test before any values are
     * compared. An empty list counts as unset.
     */
    public boolean equals(ItemDeletedEvent obj) {
        if( hasNodeId() ^ obj.hasNodeId() )
            return false;
        if( hasNodeId() && !getNodeId().equals(obj.getNodeId())) 
            return false;
        if( hasRepoId() ^ obj.hasRepoId() )
            return false;
        if( hasRepoId() && !getRepoId().equals(obj.getRepoId())) 
            return false;
        if( hasPath() ^ obj.hasPath() )
            return false;
        if( hasPath() && !getPath().equals(obj.getPath())) 
            return false;
        if( hasReceivedBy() ^ obj.hasReceivedBy() )
            return false;
        if( hasReceivedBy() && !getReceivedByList().equals(obj.getReceivedByList()))
            return false;
        return true;
    }

    public int hashCode() {
        // Uses a different seed from the created event, then XORs in each present field with its
        // own constant. Absent fields and an empty list change nothing, so the result matches
        // equals.
        int rc = -1422227244; 
        if( hasNodeId() )
            rc ^= 0x8b652add ^ getNodeId().hashCode();
        if( hasRepoId() )
            rc ^= 0x91b13c4d ^ getRepoId().hashCode();
        if( hasPath() )
            rc ^= 0x25d845 ^ getPath().hashCode();
        if( hasReceivedBy() )
            rc ^= 0x834ada38 ^ getReceivedByList().hashCode();
        return rc;
    }

    
}
