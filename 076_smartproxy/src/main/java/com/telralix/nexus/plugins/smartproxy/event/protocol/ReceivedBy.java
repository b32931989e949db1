/*
 * Defines the protocol message that records which node received an event, holding a single
 * optional string field, nodeId, stored in ReceivedByBase. The field is written and read as
 * protobuf field 1 through hawtbuf's coded streams. The static parseFramed and parseUnframed
 * methods each build a fresh message, merge the input into it and call checktInitialized before
 * returning it. missingFields reports nodeId when it is unset. The size, equality, hashing and
 * text methods all branch on hasNodeId, so an unset field contributes nothing.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.proto.CodedInputStream;
import org.fusesource.hawtbuf.proto.CodedOutputStream;
import org.fusesource.hawtbuf.proto.InvalidProtocolBufferException;

public final class ReceivedBy extends ReceivedByBase<ReceivedBy> {

  /**
   * Adds "nodeId" to whatever the superclass reports, so a message without nodeId is listed as
   * incomplete.
   */
  public ArrayList<String> missingFields() {
    ArrayList<String> missingFields = super.missingFields();
    if (!hasNodeId())
      missingFields.add("nodeId");
    return missingFields;
  }

  public void clear() {
    super.clear();
    clearNodeId();
  }

  public ReceivedBy clone() {
    return new ReceivedBy().mergeFrom(this);
  }

  /**
   * Copies nodeId only when the other message has it; a nodeId already set here stays when the
   * other lacks one.
   */
  public ReceivedBy mergeFrom(ReceivedBy other) {
    if (other.hasNodeId()) 
      setNodeId(other.getNodeId());
    return this;
  }

  /**
   * Reuses the cached size once it is computed, with -1 marking "not computed". An unset nodeId
   * gives a size of 0.
   */
  public int serializedSizeUnframed() {
    if (memoizedSerializedSize != -1)
      return memoizedSerializedSize;

    int size = 0;
    if (hasNodeId()) {
      size += CodedOutputStream.computeStringSize(1, getNodeId());
    }
    memoizedSerializedSize = size;
    return size;
  }
  
  /**
   * Reads tags until the stream ends (tag 0) or an end-group tag (wire type 4 in the low three
   * bits) closes an enclosing group.
   */
  public ReceivedBy mergeUnframed(CodedInputStream input) throws IOException {
    while (true) {
      int tag = input.readTag();
      if ((tag & 0x07) == 4) {
         return this;
      }
      switch (tag) {
        case 0:
          return this;
        // 10 is (field 1 << 3) | wire type 2, the length-delimited encoding that writeString(1,
        // ...) produces.
        case 10:
          setNodeId(input.readString());
          break;
        // Unknown fields are skipped rather than rejected, so newer senders with extra fields can
        // still be parsed.
        default: 
          input.skipField(tag);
          break;
      }
    }
  }

  public void writeUnframed(CodedOutputStream output) throws IOException {
    if (hasNodeId()) {
      output.writeString(1, getNodeId());
    }
  }

  public static ReceivedBy parseUnframed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {
    return new ReceivedBy().mergeUnframed(data).checktInitialized();
  }

  public static ReceivedBy parseUnframed(Buffer data) throws InvalidProtocolBufferException {
    return new ReceivedBy().mergeUnframed(data).checktInitialized();
  }  

  public static ReceivedBy parseUnframed(byte[] data) throws InvalidProtocolBufferException {
    return new ReceivedBy().mergeUnframed(data).checktInitialized();
  }

  public static ReceivedBy parseUnframed(InputStream data) throws InvalidProtocolBufferException, IOException {
    return new ReceivedBy().mergeUnframed(data).checktInitialized();
  }

  public static ReceivedBy parseFramed(CodedInputStream data) throws InvalidProtocolBufferException, IOException {
    return new ReceivedBy().mergeFramed(data).checktInitialized();
  }

  public static ReceivedBy parseFramed(Buffer data) throws InvalidProtocolBufferException {
    return new ReceivedBy().mergeFramed(data).checktInitialized();
  }  

  public static ReceivedBy parseFramed(byte[] data) throws InvalidProtocolBufferException {
    return new ReceivedBy().mergeFramed(data).checktInitialized();
  }

  public static ReceivedBy parseFramed(InputStream data) throws InvalidProtocolBufferException, IOException {
    return new ReceivedBy().mergeFramed(data).checktInitialized();
  }
  
  public String toString() {
    return toString(new java.lang.StringBuilder(), "").toString();
  }
  
  /**
   * Writes "prefix + nodeId: value" and a newline only when nodeId is set, so an empty message
   * renders as an empty string.
   */
  public StringBuilder toString(StringBuilder sb, String prefix) {
    if (hasNodeId()) {
      sb.append(prefix + "nodeId: ");
      sb.append(getNodeId());
      sb.append("\n");
    };
    return sb;
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    // The exact class comparison rejects any other type, including other BaseMessage types.
    if ((obj == null) || (obj.getClass() != ReceivedBy.class))
      return false;
    return equals((ReceivedBy) obj);
  }

  public boolean equals(ReceivedBy obj) {
    // Messages with nodeId set on only one side are unequal; when it is unset on both sides they
    // are equal.
    if (hasNodeId() ^ obj.hasNodeId())
      return false;
    if (hasNodeId() && !getNodeId().equals(obj.getNodeId()))
      return false;
    return true;
  }
  
  public int hashCode() {
    // Starts from a fixed seed and mixes in the nodeId hash only when it is set, so this stays
    // consistent with equals.
    int rc = 0x834ADA38;
    if (hasNodeId())
      rc ^= (0x8B652ADD ^ getNodeId().hashCode());
    return rc;
  }  
  
}
