/*
 * Listens on a named queue through its own session and forwards each received message, via
 * MessageDecoder, to a Camel endpoint using the given ProducerTemplate. close ends the consumer,
 * the session and the producer, and may be called only once.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection.camel;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.smartproxy.internal.connection.jms.Closer;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.camel.ProducerTemplate;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link MessageConsumer} adapter that sends received messages to the camel context.
 */
public class MessageConsumerAdapter
    extends ComponentSupport
    implements MessageListener
{
  private final Session session;

  private final MessageConsumer consumer;

  private final MessageDecoder decoder = new MessageDecoder();

  private final ProducerTemplate producer;

  private final String endPoint;

  private boolean closed = false;

  public MessageConsumerAdapter(final Connection connection, final String destinationName, final ProducerTemplate producer, final String endPoint) throws JMSException {
    // Each adapter opens its own non-transacted session with automatic acknowledgement.
    this.session = Preconditions.checkNotNull(connection).createSession(false, Session.AUTO_ACKNOWLEDGE);

    this.producer = Preconditions.checkNotNull(producer);
    this.endPoint = Preconditions.checkNotNull(endPoint);

    Queue destination = session.createQueue(Preconditions.checkNotNull(destinationName));
    this.consumer = session.createConsumer(destination);
    // The listener is registered last, after every field is assigned, so onMessage never sees a
    // partly built adapter.
    consumer.setMessageListener(this);
  }

  @Override
  public void onMessage(final Message message) {
    // A message that arrives after close throws IllegalStateException instead of being forwarded.
    Preconditions.checkState(!closed, "Already closed");
    try {
      decoder.send(producer, endPoint, message);
    }
    catch (Exception e) {
      // Forwarding errors are logged and not rethrown. With automatic acknowledgement, such a
      // message is not redelivered.
      log.error("Failed to process message", e);
    }
  }

  public void close() {
    // A second close throws IllegalStateException.
    Preconditions.checkState(!closed, "Already closed");
    closed = true;
    // The consumer is closed before the session that created it.
    Closer.close(consumer);
    Closer.close(session);
    try {
      producer.stop();
    }
    catch (Exception e) {
      log.trace("Failed to stop producer", e);
    }
  }
}
