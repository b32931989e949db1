/*
 * Defines the Swift repository format named "swift". Other Swift beans use this name as their
 * Spring qualifier.
 */
package com.telralix.nexus.repository.swift.internal;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(SwiftFormat.NAME)
@Singleton
public class SwiftFormat
    extends Format
{
  public static final String NAME = "swift";

  public SwiftFormat() {
    super(NAME);
  }
}
