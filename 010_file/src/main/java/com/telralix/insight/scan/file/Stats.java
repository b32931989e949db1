package com.telralix.insight.scan.file;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters of a file scan.
 */
public class Stats
{
  public final AtomicInteger errorCount = new AtomicInteger();
}
