/*
 * Describes a licensing feature, registered as the named singleton Pgp, by returning fixed
 * constants: id and name Pgp, short name PGP and description Pgp Plugin.
 */
package com.telralix.nexus.pgp.license;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

@Named("Pgp")
@Singleton
public class PgpFeature
    extends AbstractFeature
{
  public static final String ID = "Pgp";

  public static final String DESCRIPTION = "Pgp Plugin";

  public static final String NAME = "Pgp";

  public static final String SHORT_NAME = "PGP";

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
