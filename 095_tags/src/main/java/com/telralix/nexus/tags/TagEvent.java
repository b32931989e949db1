package com.telralix.nexus.tags;

/**
 * An event about a tag, posted when it is created, updated or deleted.
 */
public interface TagEvent
{
  String getName();

  Tag getTag();
}
