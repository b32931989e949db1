/*
 * Copies a Date defensively and passes null through unchanged.
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * {@link Date} support.
 *
 */
public class Dates
{
  @Nullable
  public static Date copy(@Nullable final Date date) {
    if (date == null) {
      return null;
    }
    return new Date(date.getTime());
  }
}
