/*
 * Utilization levels whose toString gives a spaced display label, while name() keeps the constant
 * name.
 */
package com.telralix.analytics.limits;

/**
 * Enum for content utilization types
 */
public enum ContentUtilization {
  FREE_TIER("FREE TIER"),
  SOFT_THRESHOLD("SOFT THRESHOLD"),
  HARD_THRESHOLD("HARD THRESHOLD"),
  FULL("FULL");

  private final String name;

  ContentUtilization(final String s) {
    this.name = s;
  }

  @Override
  public String toString() { 
    return this.name; 
  }
}
