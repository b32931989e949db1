/*
 * A content advisory message with three optional fields: a Type enum, a 64-bit size and a MIME
 * type string, all stored by ContentAdvisoryBase. It encodes them in protocol buffer wire format
 * as fields 1, 2 and 3, computes and memoizes the encoded size, and parses them back in
 * mergeUnframed. Every parse entry point builds a new instance, merges the input, then calls
 * checktInitialized, which rejects a result whose missingFields list is not empty. Type is the
 * only required field. Equality and hash codes consider only fields that are set.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.fusesource.hawtbuf.proto.CodedOutputStream;

@SuppressWarnings({
    "UnusedDeclaration"
})
public final class ContentAdvisory
    extends ContentAdvisoryBase<ContentAdvisory>
{
  // Wire numbers are written as protobuf enum values; valueOf maps them back and returns null for
  // any number outside 0..3.
  public enum Type {
    UNKNOWN("UNKNOWN", 0),
    FILE("FILE", 1),
    LINK("LINK", 2),
    COLLECTION("COLLECTION", 3);

    private final String name;
    private final int value;

    private Type(final String name, final int value) {
      this.name = name;
      this.value = value;
    }

    public final int getNumber() {
      return value;
    }

    @Override
    public final String toString() {
      return name;
    }

    public static Type valueOf(int value) {
      switch( value ) {
        case(0):
          return UNKNOWN;
        case(1):
          return FILE;
        case(2):
          return LINK;
        case(3):
          return COLLECTION;
        default:
          return null;
      }
    }
  }

  public ContentAdvisory() {
  }

  @Override
  public ArrayList<String> missingFields() {
    // Starts from the inherited list and adds "type" when it is unset, so checktInitialized fails
    // any parse that lacks field 1.
    ArrayList<String> missingFields = super.missingFields();
    if( !hasType() ) {
      missingFields.add("type");
    }
    return missingFields;
  }

  @Override
  public void clear() {
    // Resets each field through its clear method, so the flags go back to unset as well as the
    // values.
    super.clear();
    this.clearType();
    this.clearSize();
    this.clearMimeType();
  }

  @Override
  public ContentAdvisory clone() {
    // Copies only the fields set on this message; unset ones stay unset in the copy.
    return new ContentAdvisory().mergeFrom(this);
  }

  // Set fields of other overwrite this message's values, while fields other lacks keep their
  // current value here.
  public ContentAdvisory mergeFrom(ContentAdvisory other) {
    if( other.hasType() ) {
      setType(other.getType());
    }
    if( other.hasSize() ) {
      setSize(other.getSize());
    }
    if( other.hasMimeType() ) {
      setMimeType(other.getMimeType());
    }
    return this;
  }

  @SuppressWarnings("PointlessBooleanExpression")
  @Override
  public int serializedSizeUnframed() {
    // -1 marks the size as not yet computed; setters reset it through loadAndClear, so a memoized
    // value reflects the current fields.
    if( memoizedSerializedSize != -1 )
      return memoizedSerializedSize;

    // Each set field adds its tag plus payload bytes. Example: type FILE adds 1 tag + 1 varint =
    // 2, size 1000 adds 1 + 2 = 3, and mimeType "text/plain" adds 1 tag + 1 length + 10 = 12, for
    // a total of 17.
    int size = 0;
    if( hasType() ) {
      size += CodedOutputStream.computeEnumSize(1, getType().getNumber());
    }
    if( hasSize() ) {
      size += CodedOutputStream.computeInt64Size(2, getSize());
    }
    if( hasMimeType() ) {
      size += CodedOutputStream.computeStringSize(3, getMimeType());
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  public ContentAdvisory mergeUnframed(org.fusesource.hawtbuf.proto.CodedInputStream input) throws IOException {
    while( true ) {
      // A tag is the field number shifted left three bits and ORed with the wire type; readTag
      // returns 0 at end of input.
      int tag = input.readTag();
      // Wire type 4 ends a group; returning here lets an enclosing reader consume that end tag and
      // continue.
      if( (tag & 0x07) == 4 ) {
        return this;
      }
      switch( tag ) {
        case(0): {
          return this;
        }
        default: {
          // Unknown fields are skipped, so messages that carry extra fields still parse.
          input.skipField(tag);
          break;
        }
        // 8 is field 1 with the varint wire type (1<<3|0).
        case(8): {
          int typeNumber = input.readEnum();
          Type value = Type.valueOf(typeNumber);
          // An unrecognized enum number is dropped and leaves type unset, so a parse then fails on
          // the missing required field unless another type field follows.
          if( value != null ) {
            setType(value);
          }
          break;
        }
        // 16 is field 2 as a varint (2<<3|0).
        case(16): {
          setSize(input.readInt64());
          break;
        }
        // 26 is field 3, length-delimited (3<<3|2).
        case(26): {
          setMimeType(input.readString());
          break;
        }
      }
    }
  }

  // Writes the set fields in ascending field order, matching what serializedSizeUnframed counts.
  public void writeUnframed(org.fusesource.hawtbuf.proto.CodedOutputStream output) throws IOException {
    if( hasType() ) {
      output.writeEnum(1, getType().getNumber());
    }
    if( hasSize() ) {
      output.writeInt64(2, getSize());
    }
    if( hasMimeType() ) {
      output.writeString(3, getMimeType());
    }
  }

  // The unframed forms read until end of input, while the framed forms below expect the message to
  // be preceded by its length; every one of them throws when type is missing.
  public static ContentAdvisory parseUnframed(org.fusesource.hawtbuf.proto.CodedInputStream data) throws org.fusesource.hawtbuf.proto.InvalidProtocolBufferException, IOException {
    return new ContentAdvisory().mergeUnframed(data).checktInitialized(); 
  }

  public static ContentAdvisory parseUnframed(org.fusesource.hawtbuf.Buffer data) throws org.fusesource.hawtbuf.proto.InvalidProtocolBufferException {
    return new ContentAdvisory().mergeUnframed(data).checktInitialized(); 
  }

  public static ContentAdvisory parseUnframed(byte[] data) throws org.fusesource.hawtbuf.proto.InvalidProtocolBufferException {
    return new ContentAdvisory().mergeUnframed(data).checktInitialized(); 
  }

  public static ContentAdvisory parseUnframed(InputStream data) throws org.fusesource.hawtbuf.proto.InvalidProtocolBufferException, IOException {
    return new ContentAdvisory().mergeUnframed(data).checktInitialized(); 
  }

  public static ContentAdvisory parseFramed(org.fusesource.hawtbuf.proto.CodedInputStream data) throws org.fusesource.hawtbuf.proto.InvalidProtocolBufferException, IOException {
    return new ContentAdvisory().mergeFramed(data).checktInitialized(); 
  }

  public static ContentAdvisory parseFramed(org.fusesource.hawtbuf.Buffer data) throws org.fusesource.hawtbuf.proto.InvalidProtocolBufferException {
    return new ContentAdvisory().mergeFramed(data).checktInitialized(); 
  }

  public static ContentAdvisory parseFramed(byte[] data) throws org.fusesource.hawtbuf.proto.InvalidProtocolBufferException {
    return new ContentAdvisory().mergeFramed(data).checktInitialized(); 
  }

  public static ContentAdvisory parseFramed(InputStream data) throws org.fusesource.hawtbuf.proto.InvalidProtocolBufferException, IOException {
    return new ContentAdvisory().mergeFramed(data).checktInitialized(); 
  }

  @Override
  public String toString() {
    return toString(new java.lang.StringBuilder(), "").toString();
  }

  // Appends one line per set field, each starting with prefix, for example "type: FILE\n" then
  // "size: 1000\n"; an empty message appends nothing.
  public StringBuilder toString(StringBuilder sb, String prefix) {
    if( hasType() ) {
      sb.append(prefix+"type: ");
      sb.append(getType());
      sb.append("\n");
    }
    if( hasSize() ) {
      sb.append(prefix+"size: ");
      sb.append(getSize());
      sb.append("\n");
    }
    if( hasMimeType() ) {
      sb.append(prefix+"mimeType: ");
      sb.append(getMimeType());
      sb.append("\n");
    }
    return sb;
  }

  @Override
  public boolean equals(Object obj) {
    if( obj == this )
      return true;
    // Rejects null here because the typed overload dereferences obj without checking it.
    if( obj==null || obj.getClass() != ContentAdvisory.class )
      return false;
    return equals((ContentAdvisory)obj);
  }

  public boolean equals(ContentAdvisory obj) {
    // XOR is true when exactly one side has the field set, so set and unset differ even when the
    // unset value equals the default.
    if( hasType() ^ obj.hasType() )
      return false;
    if( hasType() && !getType().equals( obj.getType() ) )
      return false;
    if( hasSize() ^ obj.hasSize() )
      return false;
    if( hasSize() && getSize() != obj.getSize() )
      return false;
    if( hasMimeType() ^ obj.hasMimeType() )
      return false;
    if( hasMimeType() && !getMimeType().equals( obj.getMimeType() ) )
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Each set field XORs in its value's hash mixed with a per-field constant; unset fields leave
    // rc unchanged, so equal messages hash equally.
    int rc = 715350066;
    if( hasType() ) {
      rc ^= (0x28035a ^ getType().hashCode() );
    }
    if( hasSize() ) {
      rc ^= (0x275421 ^ (new Long(getSize()).hashCode()) );
    }
    if( hasMimeType() ) {
      rc ^= (0xb0e051ae ^ getMimeType().hashCode() );
    }
    return rc;
  }

}
