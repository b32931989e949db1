/*
 * Immutable summary of the policies an asset violated, with the highest threat level and a
 * violation count. The Builder derives both numbers as policies are added. The public constructor
 * takes them as given, without checking them against the list.
 */
package com.telralix.nexus.clm.internal.datastore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class PolicyViolationSummary
{
  public static class ViolatedPolicy
  {
    private final String policyName;

    private final int threatLevel;

    public ViolatedPolicy(final String policyName, final int threatLevel) {
      this.policyName = checkNotNull(policyName);
      this.threatLevel = threatLevel;
    }

    public String getPolicyName() {
      return policyName;
    }

    public int getThreatLevel() {
      return threatLevel;
    }
  }

  private final List<ViolatedPolicy> violatedPolicies;

  private final int maxThreatLevel;

  private final int totalViolationCount;

  public PolicyViolationSummary(
      final List<ViolatedPolicy> violatedPolicies,
      final int maxThreatLevel,
      final int totalViolationCount)
  {
    // Copied before wrapping, so policies the Builder adds after build() do not reach an already
    // built summary.
    this.violatedPolicies = Collections.unmodifiableList(new ArrayList<>(checkNotNull(violatedPolicies)));
    this.maxThreatLevel = maxThreatLevel;
    this.totalViolationCount = totalViolationCount;
  }

  public List<ViolatedPolicy> getViolatedPolicies() {
    return violatedPolicies;
  }

  public int getMaxThreatLevel() {
    return maxThreatLevel;
  }

  public int getTotalViolationCount() {
    return totalViolationCount;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder
  {
    private final List<ViolatedPolicy> violatedPolicies = new ArrayList<>();

    private int maxThreatLevel = 0;

    private int totalViolationCount = 0;

    public Builder addViolatedPolicy(final ViolatedPolicy policy) {
      violatedPolicies.add(policy);

      // The maximum starts at 0, so an empty summary, or one whose levels are all below 0, reports
      // 0; adding levels 3, 7 and 5 gives 7.
      if (policy.getThreatLevel() > maxThreatLevel) {
        maxThreatLevel = policy.getThreatLevel();
      }

      // Counts each call, duplicates included, so for a Builder-made summary it equals the list
      // size.
      totalViolationCount++;
      return this;
    }

    public PolicyViolationSummary build() {
      return new PolicyViolationSummary(violatedPolicies, maxThreatLevel, totalViolationCount);
    }
  }
}
