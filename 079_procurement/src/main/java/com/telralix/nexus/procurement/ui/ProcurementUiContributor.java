/*
 * Contributes the procurement plugin's UI and makes it conditional on the Procurement licensing
 * feature. The injected conditions and feature are checked for null at construction, and customize
 * adds a condition requiring that feature to the contribution builder.
 */
package com.telralix.nexus.procurement.ui;

import com.google.common.base.Preconditions;
import com.telralix.nexus.licensing.ui.Conditions;
import com.telralix.nexus.procurement.ProcurementPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

/**
 * Procurement UI contributor.
 */
@Named
@Singleton
public class ProcurementUiContributor
    extends UiContributorSupport
{
  private final Conditions conditions;

  private final Feature feature;

  @Inject
  public ProcurementUiContributor(final ProcurementPlugin owner,
                                  final Conditions conditions,
                                  @Named("Procurement") final Feature feature)
  {
    super(owner);
    // checkNotNull throws NullPointerException at construction, so customize never sees a null
    // conditions or feature.
    this.conditions = Preconditions.checkNotNull(conditions);
    this.feature = Preconditions.checkNotNull(feature);
  }

  protected void customize(final UiContributionBuilder builder) {
    builder.withCondition(conditions.require(feature));
  }
}
