/*
 * REST view model of a Swift group repository; it takes the name, URL, online flag, storage and
 * group members from the caller.
 */
package com.telralix.nexus.repository.swift.internal.rest;

import com.telralix.nexus.repository.swift.internal.SwiftFormat;

import org.sonatype.nexus.repository.rest.api.model.GroupAttributes;
import org.sonatype.nexus.repository.rest.api.model.SimpleApiGroupRepository;
import org.sonatype.nexus.repository.rest.api.model.StorageAttributes;

/**
 * A Swift group repository as read over REST.
 */
public class SwiftGroupApiRepository
    extends SimpleApiGroupRepository
{
  public SwiftGroupApiRepository(
      final String name,
      final String url,
      final Boolean online,
      final StorageAttributes storage,
      final GroupAttributes group)
  {
    // The format is never taken from the caller; it is always SwiftFormat.NAME.
    super(name, SwiftFormat.NAME, url, online, storage, group);
  }
}
