package com.telralix.nexus.tags;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;

/**
 * A tag: a name, free attributes, and when it was first created and last updated. Tags are associated with
 * components.
 */
public interface Tag
{
  String name();

  Tag name(String name);

  NestedAttributesMap attributes();

  Tag attributes(NestedAttributesMap attributes);

  DateTime firstCreated();

  DateTime lastUpdated();
}
