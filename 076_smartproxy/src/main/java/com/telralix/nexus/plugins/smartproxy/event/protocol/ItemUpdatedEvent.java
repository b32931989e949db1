/*
 * Holds an item-update event with three string fields (nodeId, repoId, path) and a repeated
 * ReceivedBy list, and converts it to and from protobuf wire format through the hawtbuf proto
 * runtime. ItemUpdatedEventBase stores the fields and their presence. This class adds validation,
 * copying, sizing, reading, writing, printing and equality on top of that storage. A parse fills a
 * fresh instance through mergeUnframed or the base class's mergeFramed, then calls
 * checktInitialized. Writing uses writeUnframed, and serializedSizeUnframed gives its byte count.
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

public final class ItemUpdatedEvent extends ItemUpdatedEventBase<ItemUpdatedEvent>implements ContentEventMessage<ItemUpdatedEvent> {
    
  /**
   * Adds the name of each of nodeId, repoId and path whose presence flag is unset to the base
   * class's list; a field set to null still counts as present.
   */
  @Override
  public ArrayList<String> missingFields() {
    ArrayList<String> missingFields = super.missingFields();
    if( !hasNodeId() ) {
      missingFields.add("nodeId");
    }
    if( !hasRepoId() ) {
      missingFields.add("repoId");
    }
    if( !hasPath() ) {
      missingFields.add("path");
    }
    // Checks each ReceivedBy entry in turn and passes its missing names through prefix() with the
    // entry's index, so a gap in the second entry is reported under "receivedBy[1]" and checking
    // goes on to the next entry.
    if( hasReceivedBy() ) {
      List<ReceivedBy> l = getReceivedByList();
      for (int i = 0; i < l.size(); i++) {
        try {
          l.get(i).assertInitialized();
        } catch (UninitializedMessageException e) {
          missingFields.addAll( prefix(e.getMissingFields(), "receivedBy["+i+"]") );
        }
      }
    }
    return missingFields;
  }
  
  @Override
  public void clear() {
    super.clear();
    clearNodeId();
    clearRepoId();
    clearPath();
    clearReceivedBy();
  }
  
  public ItemUpdatedEvent clone() {
    return new ItemUpdatedEvent().mergeFrom(this);
  }
  
  /**
   * Copies only the fields present in other: scalar fields overwrite this message's values, while
   * each ReceivedBy entry is cloned and appended, so merging the same source twice leaves
   * duplicate entries.
   */
  public ItemUpdatedEvent mergeFrom(ItemUpdatedEvent other) {
    if( other.hasNodeId() ) {
      setNodeId(other.getNodeId());
    }
    if( other.hasRepoId() ) {
      setRepoId(other.getRepoId());
    }
    if( other.hasPath() ) {
      setPath(other.getPath());
    }
    if( other.hasReceivedBy() ) {
      for (ReceivedBy element : other.getReceivedByList()) {
        getReceivedByList().add(element.clone());
      }
    }
    return this;
  }
  
  
  public int serializedSizeUnframed() {
    // A memoizedSerializedSize of -1 means nothing is cached yet; otherwise the stored value is
    // returned without reading the fields.
    if (memoizedSerializedSize != -1)
      return memoizedSerializedSize;
    
    int size = 0;
    if( hasNodeId() ) {
      size += CodedOutputStream.computeStringSize(1, getNodeId());
    }
    if( hasRepoId() ) {
      size += CodedOutputStream.computeStringSize(2, getRepoId());
    }
    if( hasPath() ) {
      size += CodedOutputStream.computeStringSize(3, getPath());
    }
    if( hasReceivedBy() ) {
      for (ReceivedBy i : getReceivedByList()) {
        size += computeMessageSize(4, i);
      }
    }
    
    memoizedSerializedSize = size;
    return size;
  }
  
  public ItemUpdatedEvent mergeUnframed(CodedInputStream input) throws IOException {
    while (true) {
      int tag = input.readTag();
      // A tag whose low three bits equal 4 is the protobuf end-group wire type, which ends this
      // read and returns what was merged so far.
      if ((tag&0x07) == 4) {
        return this;
      }
      // A tag is (field number << 3) | wire type, and wire type 2 is length-delimited, so 10, 18,
      // 26 and 34 select fields 1 to 4. Tag 0 ends the loop at end of input, and other tags are
      // skipped rather than rejected. A repeated scalar tag overwrites the earlier value, while
      // each tag 34 appends one more ReceivedBy.
      switch(tag) {
      case 0:
        return this;
      default: {
        input.skipField(tag);
        break;
      }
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
        getReceivedByList().add(new ReceivedBy().mergeFramed(input));
        break;
      }
      }
    }
  }
  
  public void writeUnframed(CodedOutputStream output)
  throws IOException {
    if( hasNodeId() ) {
      output.writeString(1, getNodeId());
    }
    if( hasRepoId() ) {
      output.writeString(2, getRepoId());
    }
    if( hasPath() ) {
      output.writeString(3, getPath());
    }
    if( hasReceivedBy() ) {
      for (ReceivedBy i : getReceivedByList()) {
        writeMessage(output, 4, i);
      }
    }
  }
  
  /**
   * Each parse variant merges into a new instance and runs it through checktInitialized before
   * returning it. The Unframed forms read fields until the input ends; the Framed forms go through
   * mergeFramed.
   */
  static public ItemUpdatedEvent parseUnframed(CodedInputStream input)
  throws InvalidProtocolBufferException, IOException {
    return new ItemUpdatedEvent().mergeUnframed(input).checktInitialized();
  }
  
  static public ItemUpdatedEvent parseUnframed(Buffer input)
  throws InvalidProtocolBufferException {
    return new ItemUpdatedEvent().mergeUnframed(input).checktInitialized();
  }
  
  static public ItemUpdatedEvent parseUnframed(byte[] input)
  throws InvalidProtocolBufferException {
    return new ItemUpdatedEvent().mergeUnframed(input).checktInitialized();
  }
  
  static public ItemUpdatedEvent parseUnframed(InputStream input)
  throws InvalidProtocolBufferException, IOException {
    return new ItemUpdatedEvent().mergeUnframed(input).checktInitialized();
  }
  
  static public ItemUpdatedEvent parseFramed(CodedInputStream input)
  throws InvalidProtocolBufferException, IOException {
    return new ItemUpdatedEvent().mergeFramed(input).checktInitialized();
  }
  
  static public ItemUpdatedEvent parseFramed(Buffer input)
  throws InvalidProtocolBufferException {
    return new ItemUpdatedEvent().mergeFramed(input).checktInitialized();
  }
  
  static public ItemUpdatedEvent parseFramed(byte[] input)
  throws InvalidProtocolBufferException {
    return new ItemUpdatedEvent().mergeFramed(input).checktInitialized();
  }
  
  static public ItemUpdatedEvent parseFramed(InputStream input)
  throws InvalidProtocolBufferException, IOException {
    return new ItemUpdatedEvent().mergeFramed(input).checktInitialized();
  }
  
  public String toString() {
    return toString(new StringBuilder(), "").toString();
  }
  /**
   * Writes one "name: value" line per present field, each led by prefix. Each ReceivedBy entry
   * becomes a "receivedBy[i] {" block whose own lines are indented two more spaces.
   */
  public StringBuilder toString(StringBuilder sb, String prefix) {
    if( hasNodeId() ) {
      sb.append(prefix);      sb.append("nodeId: ");
      sb.append(getNodeId());
      sb.append("\n");
    }
    if( hasRepoId() ) {
      sb.append(prefix);      sb.append("repoId: ");
      sb.append(getRepoId());
      sb.append("\n");
    }
    if( hasPath() ) {
      sb.append(prefix);      sb.append("path: ");
      sb.append(getPath());
      sb.append("\n");
    }
    if( hasReceivedBy() ) {
      List<ReceivedBy> l = getReceivedByList();
      for (int i = 0; i < l.size(); i++) {
        sb.append(prefix);        sb.append("receivedBy["+i+"] {\n");
        l.get(i).toString(sb, prefix + "  ");
        sb.append(prefix);        sb.append("}\n");
      }
    }
    return sb;
  }
  
  public EventMessageType type() {
    return EventMessageType.ITEM_UPDATED_EVENT;
  }
  
  @Override
  public boolean equals(Object o) {
    if( o == this ) return true;
    // Requires the exact class, so a subclass is never equal, even with the same field values.
    if( o == null || o.getClass() != ItemUpdatedEvent.class) {
      return false;
    }
    return equals((ItemUpdatedEvent)o);
  }
  
  public boolean equals(ItemUpdatedEvent o) {
    // For each field the presence flags must match before values are compared. Because
    // hasReceivedBy is false for both a null and an empty list, those two states count as equal.
    if(hasNodeId() ^ o.hasNodeId())
      return false;
    if(hasNodeId() && !getNodeId().equals(o.getNodeId())) {
      return false;
    }
    if(hasRepoId() ^ o.hasRepoId())
      return false;
    if(hasRepoId() && !getRepoId().equals(o.getRepoId())) {
      return false;
    }
    if(hasPath() ^ o.hasPath())
      return false;
    if(hasPath() && !getPath().equals(o.getPath())) {
      return false;
    }
    if(hasReceivedBy() ^ o.hasReceivedBy())
      return false;
    if(hasReceivedBy() && !getReceivedByList().equals(o.getReceivedByList())) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode() {
    // XORs a fixed seed with a constant and the value hash of each present field, using the same
    // presence checks as equals so equal messages hash alike.
    int rc = 0xa07ced72;
    if( hasNodeId() ) {
      rc ^= 0x8b652add ^ getNodeId().hashCode();
    }
    if( hasRepoId() ) {
      rc ^= 0x91b13c4d ^ getRepoId().hashCode();
    }
    if( hasPath() ) {
      rc ^= 0x25d845 ^ getPath().hashCode();
    }
    if( hasReceivedBy() ) {
      rc ^= 0x834ada38 ^ getReceivedByList().hashCode();
    }
    return rc;
  }
  
}
