/*
 * Holds one cache-cleared event as a protocol-buffer style message: node, repository and path
 * strings, a ClearType, and a repeated list of ReceivedBy submessages, with field storage
 * inherited from CacheClearedEventBase. Decoding goes through mergeUnframed, which maps each wire
 * tag to a setter, and the parse methods then check required fields through missingFields.
 * Encoding goes through writeUnframed in field-number order 1 to 5, sized by
 * serializedSizeUnframed. mergeFrom, clone, equals, hashCode and toString each walk the same five
 * fields and skip any field whose has test is false.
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

public final class CacheClearedEvent extends CacheClearedEventBase<CacheClearedEvent> implements ItemEventMessage<CacheClearedEvent> {

  /**
   * Wire enum for field 4; each constant carries its protocol number and its printed name.
   */
  public static enum ClearType {
    ALL("ALL", 0), NFC("NFC", 1), PROXY("PROXY", 2);
    
    private final String name;

    private final int value;

    private ClearType(String name, int value) {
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
     * Maps a wire number back to a constant and returns null for any number outside 0 to 2. This
     * overloads the implicit valueOf(String), which still looks constants up by name.
     */
    public static ClearType valueOf(int value) {
      switch( value ) {
      case 0:
        return ALL;
      case 1:
        return NFC;
      case 2:
        return PROXY;
      default:
        return null;
      }
    }
    
  }
  
  public CacheClearedEvent() {}

  /**
   * The required fields are nodeId, repoId, path and type, and each absent one adds its name to
   * the base class list. Each ReceivedBy element is checked too, with its missing names prefixed,
   * so a gap in the second element is reported under receivedBy[1].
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
    if( !hasType() ) {
      missingFields.add("type");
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

  public void clear() {
    super.clear();
    clearNodeId();
    clearRepoId();
    clearPath();
    clearType();
    clearReceivedBy();
  }

  /**
   * Copies by merging into a fresh instance; mergeFrom clones each ReceivedBy element, so the copy
   * shares no submessages with this message.
   */
  public CacheClearedEvent clone() {
    return new CacheClearedEvent().mergeFrom(this);
  }

  /**
   * Fields present in other overwrite this message's values, and fields absent in other are left
   * alone. ReceivedBy elements are appended as clones, not swapped in for the existing list.
   */
  public CacheClearedEvent mergeFrom(CacheClearedEvent other) {
    if ( other.hasNodeId() ) {
      setNodeId(other.getNodeId());
    }
    if ( other.hasRepoId() ) {
      setRepoId(other.getRepoId());
    }
    if ( other.hasPath() ) {
      setPath(other.getPath());
    }
    if ( other.hasType() ) {
      setType(other.getType());
    }
    if( other.hasReceivedBy() ) {
      for( ReceivedBy element : other.getReceivedByList() ) {
        getReceivedByList().add(element.clone());
      }
    }
    return this;
  }

  /**
   * Sums the tagged encoding size of each present field and caches it in memoizedSerializedSize,
   * where -1 means not yet computed. Each ReceivedBy counts through computeMessageSize, which
   * includes its length prefix.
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
    if( hasType() ) {
      size += CodedOutputStream.computeEnumSize(4, getType().getNumber());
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
   * Each tag is (field << 3) | wireType. So 10, 18 and 26 are length-delimited fields 1 to 3, 32
   * is field 4 as a varint (4<<3|0), and 42 is field 5 length-delimited. Any other tag is skipped,
   * so unknown fields do not stop decoding.
   */
  public CacheClearedEvent mergeUnframed(CodedInputStream input) throws IOException {
    while(true) {
      int tag = input.readTag();
      // Wire type 4 ends an enclosing group, so reading stops here and the group end is left to
      // the caller.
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
      case 32: {
        // An unknown enum number leaves type unset, so the later required-field check reports type
        // as missing.
        int t = input.readEnum();
        ClearType value = ClearType.valueOf(t);
        if( value != null ) {
          setType(value);
        }
        break;
      }
      case 42: {
        // Each occurrence appends one element; the submessage carries a length prefix, hence
        // mergeFramed.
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
    if( hasType() ) {
      output.writeEnum(4, getType().getNumber());
    }
    if( hasReceivedBy() ) {
      for( ReceivedBy i : getReceivedByList() ) {
        writeMessage(output, 5, i);
      }
    }
  }

  /**
   * Each parser merges the input into a fresh message and passes it through the inherited
   * checktInitialized, so a result lacking a field named by missingFields is not returned. The
   * framed variants read a length prefix first.
   */
  public static CacheClearedEvent parseUnframed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {
    return new CacheClearedEvent().mergeUnframed( data ).checktInitialized();
  }

  public static CacheClearedEvent parseUnframed(Buffer data) throws InvalidProtocolBufferException {
    return new CacheClearedEvent().mergeUnframed( data ).checktInitialized();
  }

  public static CacheClearedEvent parseUnframed(byte[] data) throws InvalidProtocolBufferException {
    return new CacheClearedEvent().mergeUnframed( data ).checktInitialized();
  }

  public static CacheClearedEvent parseUnframed(InputStream data) throws InvalidProtocolBufferException, IOException {
    return new CacheClearedEvent().mergeUnframed( data ).checktInitialized();
  }

  public static CacheClearedEvent parseFramed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {
    return new CacheClearedEvent().mergeFramed( data ).checktInitialized();
  }

  public static CacheClearedEvent parseFramed(Buffer data) throws InvalidProtocolBufferException {
    return new CacheClearedEvent().mergeFramed( data ).checktInitialized();
  }

  public static CacheClearedEvent parseFramed(byte[] data) throws InvalidProtocolBufferException {
    return new CacheClearedEvent().mergeFramed( data ).checktInitialized();
  }

  public static CacheClearedEvent parseFramed(InputStream data) throws InvalidProtocolBufferException, IOException {
    return new CacheClearedEvent().mergeFramed( data ).checktInitialized();
  }

  public String toString() {
    return toString(new StringBuilder(), "").toString(); 
  }
  
  /**
   * Writes one line per present field, each starting with prefix. ReceivedBy elements become
   * indexed blocks whose contents are indented two more spaces.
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
    if( hasType() ) {
      sb.append(prefix + "type: ");
      sb.append( getType() );
      sb.append("\n");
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
    return EventMessageType.CACHE_CLEARED_EVENT;
  }
  
  public boolean equals(Object obj) {
    if( obj == this )
      return true;
    if( obj == null || obj.getClass() != CacheClearedEvent.class )
      return false;
    return equals(( CacheClearedEvent ) obj);
  }
  
  /**
   * For each field, XOR on presence fails fast, and values are compared only when both sides have
   * the field. A null and an empty ReceivedBy list both count as absent, so they compare equal.
   */
  public boolean equals(CacheClearedEvent obj) {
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
    if( hasType() ^ obj.hasType() )
      return false;
    if( hasType() && !getType().equals( obj.getType() ) )
      return false;
    if( hasReceivedBy() ^ obj.hasReceivedBy() )
      return false;
    if( hasReceivedBy() && !getReceivedByList().equals( obj.getReceivedByList() ) ) {
      return false;
    }
    return true;
  }
  
  /**
   * Starts from a fixed seed and, for each present field, XORs in a field-specific constant and
   * the value's hash; absent fields leave rc unchanged. The type enum adds Enum.hashCode, which is
   * identity-based, so this value is stable only within one JVM run.
   */
  public int hashCode() {
    int rc = 1661246160;
    if( hasNodeId() ) {
      rc ^= 0x8b652add ^ getNodeId().hashCode();
    }
    if( hasRepoId() ) {
      rc ^= 0x91b13c4d ^ getRepoId().hashCode();
    }
    if( hasPath() ) {
      rc ^= 0x25d845 ^ getPath().hashCode();
    }
    if( hasType() ) {
      rc ^= 0x28035a ^ getType().hashCode();
    }
    if( hasReceivedBy() ) {
      rc ^= 0x834ada38 ^ getReceivedByList().hashCode();
    }
    return rc;
  }
}
