/*
 * Encodes and decodes event messages as one byte holding the EventMessageType number, followed by
 * the hawtbuf length-framed message, and wraps that in a Camel DataFormat. On marshal, the format
 * sets the protocol header on the outgoing message. On unmarshal, it requires that header to equal
 * PROTOCOL_PROPERTY_VALUE before decoding, so peers using another version are refused. The class
 * is registered as a named singleton component.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.camel.Exchange;
import org.apache.camel.spi.DataFormat;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class EventProtocol
    extends ComponentSupport
{
  @NonNls
  public static final String PROTOCOL_NAME = "nexus.smartproxy.event";

  @NonNls
  public static final String PROTOCOL_VERSION = "1";

  @NonNls
  public static final String PROTOCOL_PROPERTY_KEY = "protocol";

  /**
   * Evaluates to "nexus.smartproxy.event/1"; unmarshal compares the header to this exact string.
   */
  @NonNls
  public static final String PROTOCOL_PROPERTY_VALUE = String.format("%s/%s", PROTOCOL_NAME, PROTOCOL_VERSION);

  public EventProtocol() {
  }

  /**
   * OutputStream.write keeps only the low 8 bits, so this one-byte type prefix holds for numbers
   * 0..255; the current numbers 0..7 fit.
   */
  public void encode(final EventMessage message, final OutputStream output) throws Exception {
    checkNotNull(message);
    checkNotNull(output);

    // Write the type
    output.write(message.type().getNumber());

    // Write the framed message itself
    message.writeFramed(output);
  }

  public EventMessage decode(final InputStream input) throws Exception {
    checkNotNull(input);

    // Read the type
    int typeId = input.read();
    // Reads back the byte written by encode; a read at end of stream returns -1, which valueOf
    // maps to null and which is rejected below.
    EventMessageType type = EventMessageType.valueOf(typeId);
    if (type == null) {
      throw new EventProtocolException("Invalid message type id: " + typeId);
    }

    // Read the framed message itself
    EventMessage event = (EventMessage)type.createMessage();
    // mergeFramed reads the length prefix, then that many bytes, into the empty message built by
    // createMessage.
    event.mergeFramed(input);

    return event;
  }

  /**
   * Simple marshalling/unmarshalling support.
   */
  private class DataFormatImpl
      implements DataFormat
  {
    public void marshal(final Exchange exchange, final Object graph, final OutputStream stream) throws Exception {
      checkNotNull(exchange);
      checkArgument(graph instanceof EventMessage);
      checkNotNull(stream);

      // Sets the protocol header on the out message alongside the encoded body; unmarshal checks
      // the same key on the in message.
      exchange.getOut().setHeader(PROTOCOL_PROPERTY_KEY, PROTOCOL_PROPERTY_VALUE);

      EventMessage event = (EventMessage)graph;
      encode(event, stream);
    }

    public Object unmarshal(final Exchange exchange, final InputStream stream) throws Exception {
      checkNotNull(exchange);
      checkNotNull(stream);

      // A missing header and a different value are reported separately, so the error shows which
      // check failed.
      String version = exchange.getIn().getHeader(PROTOCOL_PROPERTY_KEY, String.class);
      if (version == null) {
        throw new EventProtocolException("Message missing protocol property");
      }
      if (!PROTOCOL_PROPERTY_VALUE.equals(version)) {
        throw new EventProtocolException("Incompatible version: " + version);
      }

      return decode(stream);
    }
  }

  /**
   * Construct a data format instance.
   */
  public DataFormat createDataFormat() {
    // Returns a new non-static inner instance on each call, which encodes and decodes through this
    // EventProtocol.
    return new DataFormatImpl();
  }
}
