/*
 * Encodes, decodes, copies and compares an event message with three string fields (nodeId, repoId,
 * path) and a repeated list of ReceivedBy entries; field storage comes from ItemCreatedEventBase.
 * Writing goes through writeUnframed, which is sized by serializedSizeUnframed. Reading goes
 * through mergeUnframed, which the static parse methods call before checktInitialized. The field
 * numbers 1 to 4 in the writer and sizer must stay in step with the tags 10, 18, 26 and 34 in the
 * reader.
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

public final class ItemCreatedEvent extends ItemCreatedEventBase<ItemCreatedEvent> implements ContentEventMessage<ItemCreatedEvent> {

    /**
     * Reports nodeId, repoId and path when they are unset, then asserts each receivedBy entry and
     * adds that entry's missing names prefixed with its index, so a gap in the second entry is
     * reported under "receivedBy[1]". An empty list adds nothing.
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

    public ItemCreatedEvent clone() {
        // Copies through mergeFrom into a fresh instance, so the receivedBy entries are cloned
        // rather than shared with the source.
        return new ItemCreatedEvent().mergeFrom(this);
    }

    /**
     * Overwrites only the scalar fields that other has set, and appends clones of other's entries
     * to the existing list rather than replacing it: merging a message with 3 entries into one
     * with 2 leaves 5.
     */
    public ItemCreatedEvent mergeFrom(ItemCreatedEvent other) {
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
        // Any value other than -1 is a size computed earlier and cached here. The result is stored
        // back below.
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

    public ItemCreatedEvent mergeUnframed(CodedInputStream input) throws IOException {
        while (true) {
            // Each tag is field*8+wiretype: 10, 18, 26 and 34 are fields 1 to 4 with wire type 2,
            // which is length-delimited.
            int tag = input.readTag();            
            // Wire type 4 marks the end of a group, so reading stops there and keeps whatever
            // fields were already gathered.
            if ((tag & 0x07) == 4) {
                return this;
            }
            switch (tag) {
            // A zero tag, which protobuf readers return at the end of input, also ends the loop.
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
                // Each occurrence of field 4 appends one more entry, read in framed form, so
                // repeated entries accumulate instead of replacing one another.
                getReceivedByList().add(new ReceivedBy().mergeFramed(input));
                break;
            }           
            default: {
                // Unknown tags are skipped, so input that carries extra fields still decodes.
                input.skipField(tag);
            }
            }
        }
    }

    public void writeUnframed(CodedOutputStream output) throws IOException {
        // Writes only the fields that are present, in field-number order, with the numbers the
        // reader expects. An empty receivedBy list writes nothing.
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
     * Decodes into a fresh instance and returns it after the inherited checktInitialized. The
     * overloads differ only in their input type.
     */
    public static ItemCreatedEvent parseUnframed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {        
        return new ItemCreatedEvent().mergeUnframed(data).checktInitialized();
    }

    public static ItemCreatedEvent parseUnframed(Buffer data) throws InvalidProtocolBufferException {
        return new ItemCreatedEvent().mergeUnframed(data).checktInitialized();
    }

    public static ItemCreatedEvent parseUnframed(byte[] data) throws InvalidProtocolBufferException {
        return new ItemCreatedEvent().mergeUnframed(data).checktInitialized();
        
    }

    public static ItemCreatedEvent parseUnframed(InputStream data) throws InvalidProtocolBufferException, IOException {
        return new ItemCreatedEvent().mergeUnframed(data).checktInitialized();
    }

    /**
     * Works like the unframed parsers but reads through mergeFramed.
     */
    public static ItemCreatedEvent parseFramed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {        
        return new ItemCreatedEvent().mergeFramed(data).checktInitialized();
    }

    public static ItemCreatedEvent parseFramed(Buffer data) throws InvalidProtocolBufferException {
        return new ItemCreatedEvent().mergeFramed(data).checktInitialized();
    }

    public static ItemCreatedEvent parseFramed(byte[] data) throws InvalidProtocolBufferException {
        return new ItemCreatedEvent().mergeFramed(data).checktInitialized();
        
    }

    public static ItemCreatedEvent parseFramed(InputStream data) throws InvalidProtocolBufferException, IOException {
        return new ItemCreatedEvent().mergeFramed(data).checktInitialized();
    }

    public String toString() {
        return toString(new StringBuilder(), "").toString();
    }
    
    /**
     * Appends one "name: value" line per present field, each starting with prefix. Each receivedBy
     * entry is wrapped in "receivedBy[i] {" and "}", and its own fields are indented two spaces
     * further.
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
        return EventMessageType.ITEM_CREATED_EVENT;
    }
    
    public boolean equals(Object obj) {
        if( obj==this )
            return true;
        if( obj==null || obj.getClass() != ItemCreatedEvent.class )
            return false;
        return equals((ItemCreatedEvent) obj);
    }

    /**
     * Compares presence first with XOR, so a set field never equals an unset one, then compares
     * the values of present fields. An empty receivedBy list counts as absent.
     */
    public boolean equals(ItemCreatedEvent obj) {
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
        // Starts from a fixed seed and XORs in each present field together with its own constant.
        // Absent fields, including an empty receivedBy list, leave the value unchanged, which
        // keeps it consistent with equals.
        int rc = 873603941; 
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
