/*
 * Holds one cache-expired event as a protocol-buffer style message: node, repository and path
 * strings, a repeated list of ExpireType values, and a repeated list of ReceivedBy submessages,
 * stored through CacheExpiredEventBase. mergeUnframed decodes tags into those fields, and the
 * parse methods then apply the required-field rules of missingFields. writeUnframed, sized by
 * serializedSizeUnframed, encodes the fields in field-number order. Field 4 is repeated here, so
 * each decoded value is appended rather than replacing the previous one.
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

public final class CacheExpiredEvent extends CacheExpiredEventBase<CacheExpiredEvent> implements ItemEventMessage<CacheExpiredEvent> {

  /**
   * Wire enum for field 4; METADATA (3) is the only constant beyond those of ClearType.
   */
  public static enum ExpireType {
    ALL("ALL", 0), NFC("NFC", 1), PROXY("PROXY", 2), METADATA("METADATA", 3);
    
    private final String name;

    private final int value;

    private ExpireType(String name, int value) {
      this.name = name;
      this.value = value;
    }

    public final int getNumber() {
      return value;
    }

    public final String toString() {
      return name;
    }

    /**
     * Returns null for any number outside 0 to 3; mergeUnframed drops such values.
     */
    public static ExpireType valueOf(int value) {
      switch( value ) {
      case 0:
        return ALL;
      case 1:
        return NFC;
      case 2:
        return PROXY;
      case 3:
        return METADATA;
      default:
        return null;
      }
    }
    
  }
  
  public CacheExpiredEvent() {}

  /**
   * Only nodeId, repoId and path are required, so an event with no types passes this check.
   * Missing names inside ReceivedBy elements are reported under an indexed prefix such as
   * receivedBy[0].
   */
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
    if( hasReceivedBy() ) {
      List<ReceivedBy> l = getReceivedByList();
      for( int i = 0; i < l.size(); i++ ) {
        try {
          l.get(i).assertInitialized();
        } catch (UninitializedMessageException e) {
          missingFields.addAll(prefix(e.getMissingFields(), "receivedBy[" + i + "]"));
        }
      }
    }
    return missingFields;
  }

  /**
   * Resets inherited state first, then each field, including the whole types list.
   */
  public void clear() {
    super.clear();
    clearNodeId();
    clearRepoId();
    clearPath();
    clearTypes();
    clearReceivedBy();
  }

  public CacheExpiredEvent clone() {
    return new CacheExpiredEvent().mergeFrom(this);
  }

  /**
   * Scalar fields present in other overwrite this message's. Types from other are appended after
   * the existing ones with duplicates kept; for example, merging [ALL] into [NFC] gives [NFC,
   * ALL]. ReceivedBy elements are appended as clones.
   */
  public CacheExpiredEvent mergeFrom(CacheExpiredEvent other) {
    if ( other.hasNodeId() ) {
      setNodeId(other.getNodeId());
    }
    if ( other.hasRepoId() ) {
      setRepoId(other.getRepoId());
    }
    if ( other.hasPath() ) {
      setPath(other.getPath());
    }
    if ( other.hasTypes() ) {
      getTypesList().addAll(other.getTypesList());
    }
    if( other.hasReceivedBy() ) {
      for( ReceivedBy element : other.getReceivedByList() ) {
        getReceivedByList().add(element.clone());
      }
    }
    return this;
  }

  /**
   * Each type counts as its own tag-plus-varint entry, matching writeUnframed, which writes one
   * field-4 record per value. The total is cached in memoizedSerializedSize, where -1 means not
   * yet computed.
   */
  public int serializedSizeUnframed() {
    if( memoizedSerializedSize != -1 )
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
    if( hasTypes() ) {
      for(ExpireType i : getTypesList()) {
        size += CodedOutputStream.computeEnumSize(4, i.getNumber());
      }
    }
    if( hasReceivedBy() ) {
      for( ReceivedBy i : getReceivedByList() ) {
        size += computeMessageSize(5, i);
      }
    }
    this.memoizedSerializedSize = size;
    return size;
  }

  /**
   * Tags are (field << 3) | wireType: 10, 18 and 26 are the strings of fields 1 to 3, 32 is a
   * varint for field 4, and 42 is a length-delimited message for field 5. A tag of 0 ends the
   * input, wire type 4 ends an enclosing group, and any other tag is skipped.
   */
  public CacheExpiredEvent mergeUnframed(CodedInputStream input) throws IOException {
    while(true) {
      int tag = input.readTag();
      if((tag & 0x07) == 4) {
        return this;
      }
      switch(tag) {
      case 0:
        return this; // done.
      default:
        input.skipField(tag);
        break;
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
      // Each field-4 record appends one value, and numbers unknown to ExpireType are dropped. For
      // example, records 1, 7 and 3 decode to [NFC, METADATA].
      case 32: {
        int t = input.readEnum();
        ExpireType value = ExpireType.valueOf(t);
        if( value != null ) {
          getTypesList().add(value);
        }
        break;
      }
      case 42: {
        getReceivedByList().add(new ReceivedBy().mergeFramed(input));
        break;
      }
      }
    }
  }

  public void writeUnframed(CodedOutputStream output) throws IOException {
    if( hasNodeId() ) {
      output.writeString(1, getNodeId());
    }
    if( hasRepoId() ) {
      output.writeString(2, getRepoId());
    }
    if( hasPath() ) {
      output.writeString(3, getPath());
    }
    if( hasTypes() ) {
      for(ExpireType i : getTypesList()) {
        output.writeEnum(4, i.getNumber());
      }
    }
    if( hasReceivedBy() ) {
      for( ReceivedBy i : getReceivedByList() ) {
        writeMessage(output, 5, i);
      }
    }
  }

  /**
   * Each parser merges the input into a new message and passes it through the inherited
   * checktInitialized, so a message missing nodeId, repoId or path is not returned. The framed
   * variants read a length prefix first.
   */
  public static CacheExpiredEvent parseUnframed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {
    return new CacheExpiredEvent().mergeUnframed( data ).checktInitialized();
  }

  public static CacheExpiredEvent parseUnframed(Buffer data) throws InvalidProtocolBufferException {
    return new CacheExpiredEvent().mergeUnframed( data ).checktInitialized();
  }

  public static CacheExpiredEvent parseUnframed(byte[] data) throws InvalidProtocolBufferException {
    return new CacheExpiredEvent().mergeUnframed( data ).checktInitialized();
  }

  public static CacheExpiredEvent parseUnframed(InputStream data) throws InvalidProtocolBufferException, IOException {
    return new CacheExpiredEvent().mergeUnframed( data ).checktInitialized();
  }

  public static CacheExpiredEvent parseFramed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {
    return new CacheExpiredEvent().mergeFramed( data ).checktInitialized();
  }

  public static CacheExpiredEvent parseFramed(Buffer data) throws InvalidProtocolBufferException {
    return new CacheExpiredEvent().mergeFramed( data ).checktInitialized();
  }

  public static CacheExpiredEvent parseFramed(byte[] data) throws InvalidProtocolBufferException {
    return new CacheExpiredEvent().mergeFramed( data ).checktInitialized();
  }

  public static CacheExpiredEvent parseFramed(InputStream data) throws InvalidProtocolBufferException, IOException {
    return new CacheExpiredEvent().mergeFramed( data ).checktInitialized();
  }

  public String toString() {
    return toString(new StringBuilder(), "").toString(); 
  }
  
  /**
   * Each type prints on its own line as types[i]; ReceivedBy elements print as indexed blocks
   * indented two extra spaces.
   */
  public StringBuilder toString(StringBuilder sb, String prefix) {
    if( hasNodeId() ) {
      sb.append(prefix + "nodeId: ");
      sb.append( getNodeId() );
      sb.append("\n");
    }
    if( hasRepoId() ) {
      sb.append(prefix + "repoId: ");
      sb.append( getRepoId() );
      sb.append("\n");
    }
    if( hasPath() ) {
      sb.append(prefix + "path: ");
      sb.append( getPath() );
      sb.append("\n");
    }
    if( hasTypes() ) {
      List<ExpireType> l = getTypesList();
      for( int i = 0; i < l.size(); i++ ) {
          sb.append(prefix + "types[" + i + "]: ");
          sb.append( l.get( i ) );
          sb.append("\n");
      }
    }
    if( hasReceivedBy() ) {
      List<ReceivedBy> l = getReceivedByList();
      for( int i = 0; i < l.size(); i++ ) {
        sb.append(prefix + "receivedBy[" + i + "] {\n");
        l.get(i).toString(sb, prefix + "  ");
        sb.append(prefix + "}\n");
      }
    }
    return sb; 
  }
  
  public EventMessageType type() {
    return EventMessageType.CACHE_EXPIRED_EVENT;
  }
  
  public boolean equals(Object obj) {
    if( obj == this )
      return true;
    if( obj == null || obj.getClass() != CacheExpiredEvent.class )
      return false;
    return equals(( CacheExpiredEvent ) obj);
  }
  
  /**
   * A presence mismatch fails through XOR before any values are compared. The types lists compare
   * as Lists, so order counts and [ALL, NFC] differs from [NFC, ALL].
   */
  public boolean equals(CacheExpiredEvent obj) {
    if( hasNodeId() ^ obj.hasNodeId() )
      return false;
    if( hasNodeId() && !getNodeId().equals( obj.getNodeId() ) )
      return false;
    if( hasRepoId() ^ obj.hasRepoId() )
      return false;
    if( hasRepoId() && !getRepoId().equals( obj.getRepoId() ) )
      return false;
    if( hasPath() ^ obj.hasPath() )
      return false;
    if( hasPath() && !getPath().equals( obj.getPath() ) )
      return false;
    if( hasTypes() ^ obj.hasTypes() )
      return false;
    if( hasTypes() && !getTypesList().equals( obj.getTypesList() ) ) {
      return false;
    }
    if( hasReceivedBy() ^ obj.hasReceivedBy() )
      return false;
    if( hasReceivedBy() && !getReceivedByList().equals( obj.getReceivedByList() ) ) {
      return false;
    }
    return true;
  }
  
  /**
   * For each present field, XORs a field constant and the value's hash into a fixed seed. The
   * types list hash depends on element order and on Enum.hashCode, which is identity-based and so
   * differs between JVM runs.
   */
  public int hashCode() {
    int rc = -1905550601;
    if( hasNodeId() ) {
      rc ^= 0x8b652add ^ getNodeId().hashCode();
    }
    if( hasRepoId() ) {
      rc ^= 0x91b13c4d ^ getRepoId().hashCode();
    }
    if( hasPath() ) {
      rc ^= 0x25d845 ^ getPath().hashCode();
    }
    if( hasTypes() ) {
        rc ^= 0x4d86859 ^ getTypesList().hashCode();
    }
    if( hasReceivedBy() ) {
      rc ^= 0x834ada38 ^ getReceivedByList().hashCode();
    }
    return rc;
  }
}
