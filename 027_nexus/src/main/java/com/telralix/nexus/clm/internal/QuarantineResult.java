/*
 * Pairs a quarantine decision with the optional policy violation summary behind it. The status is
 * required and checked for null, while the summary may be absent.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.internal.datastore.PolicyViolationSummary;

import javax.annotation.Nullable;

public class QuarantineResult
{
  private final QuarantineStatus status;

  @Nullable
  private final PolicyViolationSummary policyViolationSummary;

  public QuarantineResult(final QuarantineStatus status, @Nullable final PolicyViolationSummary policyViolationSummary) {
    this.status = Preconditions.checkNotNull(status);
    this.policyViolationSummary = policyViolationSummary;
  }

  /**
   * Used when no summary is available, which leaves getPolicyViolationSummary null.
   */
  public QuarantineResult(final QuarantineStatus status) {
    this(status, null);
  }

  public QuarantineStatus getStatus() {
    return status;
  }

  @Nullable
  public PolicyViolationSummary getPolicyViolationSummary() {
    return policyViolationSummary;
  }
}
