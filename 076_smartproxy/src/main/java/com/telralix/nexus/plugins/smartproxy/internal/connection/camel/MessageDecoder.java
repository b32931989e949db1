package com.telralix.nexus.plugins.smartproxy.internal.connection.camel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.camel.ProducerTemplate;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Hands a received JMS message to a Camel endpoint: the body is the message's bytes (the encoded event), the
 * headers are its properties (the protocol property among them), as the event data format expects them.
 */
public class MessageDecoder
{
  public void send(final ProducerTemplate producer, final String endPoint, final Message message) throws JMSException {
    checkNotNull(producer);
    checkNotNull(endPoint);
    checkArgument(message instanceof BytesMessage, "Unsupported message type: %s", message);

    BytesMessage bytesMessage = (BytesMessage) message;
    byte[] body = new byte[(int) bytesMessage.getBodyLength()];
    bytesMessage.readBytes(body);

    Map<String, Object> headers = new HashMap<>();
    Enumeration<?> names = message.getPropertyNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      headers.put(name, message.getObjectProperty(name));
    }

    producer.sendBodyAndHeaders(endPoint, body, headers);
  }
}
