package com.telralix.nexus.reconcile;

import java.time.OffsetDateTime;

import javax.annotation.Nullable;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.springframework.stereotype.Component;

/**
 * Tells since when blobs are written in the date-based layout, so a plan scans only date-based paths after it.
 */
@ConditionalOnEdition(pro = true, community = true)
@Component
public class DateBasedLayoutEnabledDateContributor
{
  /**
   * Null while the date-based layout was never enabled: the blob stores of this server keep the volume layout.
   */
  @Nullable
  public OffsetDateTime getDateBaseLayoutEnabledDate() {
    return null;
  }
}
