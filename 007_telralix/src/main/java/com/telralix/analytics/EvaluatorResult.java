/*
 * Holds one metric's evaluation: its name and value, the limit entries it was checked against, the
 * resulting utilization level and optional periodic aggregates. The fields are final, but both
 * lists are kept as given, without a copy. A caller that later changes one of those lists
 * therefore changes this result, including its equals and hashCode.
 */
package com.telralix.analytics;

import com.telralix.analytics.internal.evaluator.AggregatePeriodicEntry;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.analytics.limits.LimitEntry;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The EvaluatorResult class encapsulates the outcome of a metric evaluation process. It serves as a container for various
 * aspects of the evaluation results, including the name of the metric, its current value, associated usage limits,
 * and a list of aggregate periodic entries for further analysis
 * 
 */
public class EvaluatorResult {

  private final String metricName;
  private final Long metricValue;
  /**
   * Exposed through getLimits(), while toString labels it thresholds.
   */
  private final List<LimitEntry> thresholds;
  private final ContentUtilization utilization;
  private final List<AggregatePeriodicEntry> aggregates;

  public EvaluatorResult(String metricName, Long metricValue, List<LimitEntry> thresholds,
      ContentUtilization utilization, List<AggregatePeriodicEntry> aggregates)
  {
    this.metricName = metricName;
    this.metricValue = metricValue;
    this.thresholds = thresholds;
    this.utilization = utilization;
    this.aggregates = aggregates;
  }

  /**
   * This constructor fills aggregates with an immutable empty list, so results built through it
   * never hold null aggregates. Neither constructor checks any argument for null.
   */
  public EvaluatorResult(
      String metricName, Long metricValue, List<LimitEntry> thresholds,
      ContentUtilization utilization)
  {
    this(metricName, metricValue, thresholds, utilization, Collections.emptyList());
  }

  public String getMetricName() {
    return metricName;
  }

  public Long getMetricValue() {
    return metricValue;
  }

  public List<LimitEntry> getLimits() { return thresholds; }

  public ContentUtilization getUtilization() {
    return utilization;
  }

  public List<AggregatePeriodicEntry> getAggregates() { return aggregates; }

  @Override
  public boolean equals(final Object object)
  {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    EvaluatorResult that = (EvaluatorResult) object;
    // The comparison is null-safe field by field, and utilization is compared by identity. The
    // getClass() check means an instance of a subclass never equals a plain EvaluatorResult.
    return Objects.equals(metricName, that.metricName)
        && Objects.equals(metricValue, that.metricValue)
        && Objects.equals(thresholds, that.thresholds)
        && utilization == that.utilization
        && Objects.equals(aggregates, that.aggregates);
  }

  @Override
  public int hashCode()
  {
    // Uses the same five fields as equals, so equal results always give equal hash codes.
    return Objects.hash(metricName, metricValue, thresholds, utilization, aggregates);
  }

  @Override
  public String toString()
  {
    return "EvaluatorResult{" +
        "metricName='" + metricName + '\'' +
        ", metricValue=" + metricValue +
        ", thresholds=" + thresholds +
        ", utilization=" + utilization +
        ", aggregates=" + aggregates +
        '}';
  }
}
