package com.telralix.nexus.repository.cargo.internal;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(CargoFormat.NAME)
@Singleton
public class CargoFormat
    extends Format
{
  /**
   * Format name, also used as the qualifier for this format's beans.
   */
  public static final String NAME = "cargo";

  public CargoFormat() {
    super(NAME);
  }
}
