/*
 * Lists the event message kinds with the number that identifies each one on the wire. It maps a
 * number back to its kind and builds an empty message of that kind. EventProtocol writes getNumber
 * as a single leading byte and, when reading, uses valueOf and createMessage to choose the class
 * that the rest of the input is merged into.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import org.fusesource.hawtbuf.proto.Message;

/**
 * Enumeration of message types.
 *
 */
public enum EventMessageType {
  ITEM_CREATED_EVENT("ITEM_CREATED_EVENT", 0),
  ITEM_DELETED_EVENT("ITEM_DELETED_EVENT", 1),
  ITEM_UPDATED_EVENT("ITEM_UPDATED_EVENT", 2),
  CACHE_CLEARED_EVENT("CACHE_CLEARED_EVENT", 3),
  PUBLISH_STATUS_EVENT("PUBLISH_STATUS_EVENT", 4),
  CACHE_EXPIRED_EVENT("CACHE_EXPIRED_EVENT", 5),
  PREFIX_FILE_PUBLISHED_EVENT("PREFIX_FILE_PUBLISHED_EVENT", 6),
  PREFIX_FILE_UNPUBLISHED_EVENT("PREFIX_FILE_UNPUBLISHED_EVENT", 7);

  private final String name;

  private final int value;

  private EventMessageType(final String name, final int value) {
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

  /**
   * Returns null for any number outside 0..7, including the -1 that a read returns at end of
   * stream; EventProtocol.decode turns that null into an EventProtocolException.
   */
  public static EventMessageType valueOf(int value) {
    switch (value) {
      case (0):
        return ITEM_CREATED_EVENT;
      case (1):
        return ITEM_DELETED_EVENT;
      case (2):
        return ITEM_UPDATED_EVENT;
      case (3):
        return CACHE_CLEARED_EVENT;
      case (4):
        return PUBLISH_STATUS_EVENT;
      case (5):
        return CACHE_EXPIRED_EVENT;
      case (6):
        return PREFIX_FILE_PUBLISHED_EVENT;
      case (7):
        return PREFIX_FILE_UNPUBLISHED_EVENT;
      default:
        return null;
    }
  }

  /**
   * Create an instance of the respective message type.
   *
   * @return Message type instance.
   */
  public Message createMessage() {
    // Every constant has a case here, so the trailing return null only satisfies the compiler; a
    // new constant added without a case would reach it.
    switch(this) {
      case ITEM_CREATED_EVENT: return new ItemCreatedEvent();
      case ITEM_DELETED_EVENT: return new ItemDeletedEvent();
      case ITEM_UPDATED_EVENT: return new ItemUpdatedEvent();
      case CACHE_CLEARED_EVENT: return new CacheClearedEvent();
      case PUBLISH_STATUS_EVENT: return new PublishStatusEvent();
      case CACHE_EXPIRED_EVENT: return new CacheExpiredEvent();
      case PREFIX_FILE_PUBLISHED_EVENT: return new PrefixFilePublishedEvent();
      case PREFIX_FILE_UNPUBLISHED_EVENT: return new PrefixFileUnpublishedEvent();
    }
    return null;
  }
}
