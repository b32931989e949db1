/*
 * Declares the procurement licensing feature, a singleton whose ID, name, description and short
 * name are fixed constants returned by the AbstractFeature getters.
 */
package com.telralix.nexus.procurement.license;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

@Named("Procurement")
@Singleton
public class ProcurementFeature
    extends AbstractFeature
{

  public static final String ID = "Procurement";

  public static final String DESCRIPTION = "Procurement Plugin";

  public static final String NAME = "Procurement";

  public static final String SHORT_NAME = "PROCUREMENT";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

}
