/*
 * Registers the staging plugin as a licensing Feature component whose Plexus hint is the same
 * string getId returns. The four getters only expose the constant identifier, name, description
 * and short name.
 */
package com.telralix.nexus.staging.license;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.licensing.feature.Feature;

/**
 * Staging feature.
 */
@Component(role=Feature.class,hint=StagingFeature.ID)
public class StagingFeature
    extends AbstractFeature
{

  public static final String ID = "Staging";

  public static final String DESCRIPTION = "Staging Plugin";

  public static final String NAME = "Staging";

  public static final String SHORT_NAME = "STAGING";

  public String getId() {
    return ID;
  }

  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  public String getShortName() {
    return SHORT_NAME;
  }
}
