/*
 * Stores an EventMessage in a RequestContext under CONTEXT_EVENT_MESSAGE_KEY, where
 * PublishEventInspector reads it to copy the receivedBy list. Any existing entry is overwritten
 * after a warning is logged.
 */
package com.telralix.nexus.plugins.smartproxy.event.internal;

import com.telralix.nexus.plugins.smartproxy.event.protocol.EventMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.RequestContext;

public class RequestContextHelper {
    
    private static final Logger log = LoggerFactory.getLogger(RequestContextHelper.class);
    
    public static void attachEvent(RequestContext context, EventMessage event) {
        if (context.containsKey(EventMessage.CONTEXT_EVENT_MESSAGE_KEY)) {
            log.warn("Replacing context");
        }
        context.put(EventMessage.CONTEXT_EVENT_MESSAGE_KEY, event);
    }
    
}
