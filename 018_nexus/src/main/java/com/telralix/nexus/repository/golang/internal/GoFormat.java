package com.telralix.nexus.repository.golang.internal;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The Go format; its name also qualifies the format's beans.
 */
@Component
@Qualifier(GoFormat.NAME)
@Singleton
public class GoFormat
    extends Format
{
  public static final String NAME = "go";

  public GoFormat() {
    super(NAME);
  }
}
