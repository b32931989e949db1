/*
 * Broker filter that logs messages headed for the dead letter queue and then hands them on,
 * unchanged, to the next broker in the chain.
 */
package com.telralix.nexus.plugins.smartproxy.internal.messaging.broker;

import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.MessageReference;
import org.apache.activemq.broker.region.Subscription;

/**
 * {@link BrokerPlugin} to inspect messages being send to the DLQ.
 */
public class DlqInspectionPlugin
    extends ExtBrokerPluginSupport
{
  @Override
  public boolean sendToDeadLetterQueue(final ConnectionContext context,
                                       final MessageReference messageReference,
                                       final Subscription subscription,
                                       final Throwable poisonCause)
  {
    // Expired messages are passed on silently; only messages dead-lettered for other reasons
    // produce a warning.
    if (!messageReference.isExpired()) {
      log.warn("Sending to DLQ: context={}, ref={}, subscription={}", context, messageReference, subscription);
      if (log.isTraceEnabled()) {
        // At trace level, a throwaway Throwable records the call stack that led to the
        // dead-lettering.
        log.trace("DLQ TRACE", new Throwable("MARKER"));
      }
    }
    return super.sendToDeadLetterQueue(context, messageReference, subscription, poisonCause);
  }
}
