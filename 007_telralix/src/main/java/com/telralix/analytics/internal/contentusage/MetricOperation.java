/*
 * Defines two package-private constants, SUM and MAX.
 */
package com.telralix.analytics.internal.contentusage;

enum MetricOperation
{
  SUM,
  MAX
}
