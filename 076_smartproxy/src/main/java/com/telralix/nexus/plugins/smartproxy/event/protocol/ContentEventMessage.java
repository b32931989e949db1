/*
 * Marker interface that groups content event messages under ItemEventMessage and adds no members.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

public interface ContentEventMessage<T>
    extends ItemEventMessage<T>
{
}
