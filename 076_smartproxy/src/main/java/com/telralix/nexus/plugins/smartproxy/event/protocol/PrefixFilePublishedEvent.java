/*
 * Holds a prefix-file-published event with nodeId, repoId and a repeated ReceivedBy list, and
 * converts it to and from protobuf wire format through the hawtbuf proto runtime.
 * PrefixFilePublishedEventBase stores the fields and their presence. This class validates, copies,
 * sizes, reads, writes, prints and compares them. A parse fills a fresh instance through
 * mergeUnframed or mergeFramed, then calls checktInitialized. writeUnframed emits the fields in
 * field-number order.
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

public final class PrefixFilePublishedEvent extends PrefixFilePublishedEventBase<PrefixFilePublishedEvent>implements EventMessage<PrefixFilePublishedEvent> {
    
  /**
   * Reports nodeId and repoId when their presence flags are unset; a field set to null still
   * counts as present.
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
    // Checks each ReceivedBy entry and passes its missing names through prefix() with its index,
    // for example "receivedBy[0]". A failing entry does not stop the others from being checked.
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
    clearReceivedBy();
  }
  
  public PrefixFilePublishedEvent clone() {
    return new PrefixFilePublishedEvent().mergeFrom(this);
  }
  
  /**
   * Scalar fields present in other overwrite this message's values, while ReceivedBy entries are
   * cloned and appended, so repeated merges accumulate entries.
   */
  public PrefixFilePublishedEvent mergeFrom(PrefixFilePublishedEvent other) {
    if( other.hasNodeId() ) {
      setNodeId(other.getNodeId());
    }
    if( other.hasRepoId() ) {
      setRepoId(other.getRepoId());
    }
    if( other.hasReceivedBy() ) {
      for (ReceivedBy element : other.getReceivedByList()) {
        getReceivedByList().add(element.clone());
      }
    }
    return this;
  }
  
  
  public int serializedSizeUnframed() {
    // A value of -1 means no size is cached yet; any other value is returned as is.
    if (memoizedSerializedSize != -1)
      return memoizedSerializedSize;
    
    int size = 0;
    if( hasNodeId() ) {
      size += CodedOutputStream.computeStringSize(1, getNodeId());
    }
    if( hasRepoId() ) {
      size += CodedOutputStream.computeStringSize(2, getRepoId());
    }
    if( hasReceivedBy() ) {
      for (ReceivedBy i : getReceivedByList()) {
        // Here ReceivedBy is field 3, not 4 as in ItemUpdatedEvent; the number must agree with
        // writeUnframed and with tag 26 in mergeUnframed.
        size += computeMessageSize(3, i);
      }
    }
    
    memoizedSerializedSize = size;
    return size;
  }
  
  public PrefixFilePublishedEvent mergeUnframed(CodedInputStream input) throws IOException {
    while (true) {
      int tag = input.readTag();
      // The low three bits equal to 4 mark the protobuf end-group wire type, which returns what
      // has been merged so far.
      if ((tag&0x07) == 4) {
        return this;
      }
      // Tags 10, 18 and 26 are fields 1, 2 and 3 with the length-delimited wire type 2 ((1<<3)|2 =
      // 10). Tag 0 ends the read at end of input, and unknown tags are skipped. A later nodeId or
      // repoId replaces an earlier one, and each tag 26 appends a ReceivedBy.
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
    if( hasReceivedBy() ) {
      for (ReceivedBy i : getReceivedByList()) {
        writeMessage(output, 3, i);
      }
    }
  }
  
  /**
   * Each variant merges into a new instance and runs it through checktInitialized before
   * returning. Unframed forms read until the input ends; framed forms use mergeFramed.
   */
  static public PrefixFilePublishedEvent parseUnframed(CodedInputStream input)
  throws InvalidProtocolBufferException, IOException {
    return new PrefixFilePublishedEvent().mergeUnframed(input).checktInitialized();
  }
  
  static public PrefixFilePublishedEvent parseUnframed(Buffer input)
  throws InvalidProtocolBufferException {
    return new PrefixFilePublishedEvent().mergeUnframed(input).checktInitialized();
  }
  
  static public PrefixFilePublishedEvent parseUnframed(byte[] input)
  throws InvalidProtocolBufferException {
    return new PrefixFilePublishedEvent().mergeUnframed(input).checktInitialized();
  }
  
  static public PrefixFilePublishedEvent parseUnframed(InputStream input)
  throws InvalidProtocolBufferException, IOException {
    return new PrefixFilePublishedEvent().mergeUnframed(input).checktInitialized();
  }
  
  static public PrefixFilePublishedEvent parseFramed(CodedInputStream input)
  throws InvalidProtocolBufferException, IOException {
    return new PrefixFilePublishedEvent().mergeFramed(input).checktInitialized();
  }
  
  static public PrefixFilePublishedEvent parseFramed(Buffer input)
  throws InvalidProtocolBufferException {
    return new PrefixFilePublishedEvent().mergeFramed(input).checktInitialized();
  }
  
  static public PrefixFilePublishedEvent parseFramed(byte[] input)
  throws InvalidProtocolBufferException {
    return new PrefixFilePublishedEvent().mergeFramed(input).checktInitialized();
  }
  
  static public PrefixFilePublishedEvent parseFramed(InputStream input)
  throws InvalidProtocolBufferException, IOException {
    return new PrefixFilePublishedEvent().mergeFramed(input).checktInitialized();
  }
  
  public String toString() {
    return toString(new StringBuilder(), "").toString();
  }
  /**
   * Writes one line per present field, led by prefix. Each ReceivedBy entry is printed as an
   * indexed block whose inner lines carry two extra spaces of indent.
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
    return EventMessageType.PREFIX_FILE_PUBLISHED_EVENT;
  }
  
  @Override
  public boolean equals(Object o) {
    if( o == this ) return true;
    // Only an object of exactly this class can be equal.
    if( o == null || o.getClass() != PrefixFilePublishedEvent.class) {
      return false;
    }
    return equals((PrefixFilePublishedEvent)o);
  }
  
  /**
   * Presence must match field by field before values are compared. A null list and an empty
   * ReceivedBy list both count as absent, so they compare equal.
   */
  public boolean equals(PrefixFilePublishedEvent o) {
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
    if(hasReceivedBy() ^ o.hasReceivedBy())
      return false;
    if(hasReceivedBy() && !getReceivedByList().equals(o.getReceivedByList())) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode() {
    // Present fields are XORed into a fixed seed under the same presence rules as equals, keeping
    // equal messages' hashes equal.
    int rc = 0xa5b3303a;
    if( hasNodeId() ) {
      rc ^= 0x8b652add ^ getNodeId().hashCode();
    }
    if( hasRepoId() ) {
      rc ^= 0x91b13c4d ^ getRepoId().hashCode();
    }
    if( hasReceivedBy() ) {
      rc ^= 0x834ada38 ^ getReceivedByList().hashCode();
    }
    return rc;
  }
  
}
