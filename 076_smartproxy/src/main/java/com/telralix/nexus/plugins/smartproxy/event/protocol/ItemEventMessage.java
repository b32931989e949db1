/*
 * Adds getPath to EventMessage for events that carry a path.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

public interface ItemEventMessage<T> extends EventMessage<T>  {

    public String getPath();

}
