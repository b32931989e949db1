/*
 * Stand-in for the host's firewall API: whether the policy server evaluates a repository format.
 */
package org.sonatype.nexus.capability.firewall;

import java.util.Arrays;

import javax.annotation.Nullable;

public final class FirewallCapability
{
  private FirewallCapability() {
  }

  public static boolean isFirewallSupportedFormat(@Nullable final String format) {
    return format != null && Arrays.asList(FirewallSupportedFormat.getValues()).contains(format);
  }
}
