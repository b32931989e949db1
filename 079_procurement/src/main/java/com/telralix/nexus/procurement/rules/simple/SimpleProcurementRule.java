/*
 * Models a rule whose outcome is fixed by one boolean property instead of by the repository or
 * request being checked. The outcome is stored as the text "true" or "false" under the approval
 * key, and getResolution turns it back into APPROVED or DISAPPROVED for peek, evaluate and
 * ordering.
 */
package com.telralix.nexus.procurement.rules.simple;

import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.Resolution;
import com.telralix.nexus.procurement.rules.AbstractProcurementRule;
import com.telralix.nexus.procurement.rules.ProcurementRule;
import com.telralix.nexus.procurement.rules.RuleType;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public class SimpleProcurementRule
    extends AbstractProcurementRule
{
  /**
   * Shared rule with "*" in each coordinate part, built through the resolution constructor so that
   * it resolves to APPROVED.
   */
  public static final ProcurementRule APPROVED =
      new SimpleProcurementRule( "APPROVED", new ArtifactCoordinate( "*", "*", "*" ),
          new SimpleRuleType(), Resolution.APPROVED );

  public SimpleProcurementRule( String name, ArtifactCoordinate coordinate, RuleType type, Resolution resolution )
  {
    super( name, type, coordinate, new HashMap<String, String>() );
    // Only APPROVED stores "true"; any other resolution, null included, stores "false".
    getProperties().put( SimpleRuleType.IS_APPROVED_KEY,
        Resolution.APPROVED.equals( resolution ) ? Boolean.TRUE.toString() : Boolean.FALSE.toString() );
  }

  public SimpleProcurementRule( String name, ArtifactCoordinate coordinate, RuleType type,
                                Map<String, String> properties )
  {
    super( name, type, coordinate, properties );
  }

  @Override
  public Resolution peek( Repository repository, ResourceStoreRequest request )
  {
    return getResolution();
  }

  @Override
  public Resolution evaluate( Repository repository, ResourceStoreRequest request )
  {
    return getResolution();
  }

  public Resolution getResolution()
  {
    // parseBoolean accepts only "true" ignoring case, so "TRUE" approves while "yes", an empty
    // value or a missing key all yield DISAPPROVED.
    boolean approved = Boolean.parseBoolean( getProperties().get( SimpleRuleType.IS_APPROVED_KEY ) );
    if ( approved )
    {
      return Resolution.APPROVED;
    }
    return Resolution.DISAPPROVED;
  }

  @Override
  public int compareTo( ProcurementRule o )
  {
    int result = super.compareTo( o );

    // Ties left by the base ordering are broken by the enum declaration order of the resolutions,
    // and only against another simple rule.
    if ( result == 0 && o instanceof SimpleProcurementRule )
    {
      result = getResolution().compareTo( ( ( SimpleProcurementRule ) o ).getResolution() );
    }

    return result;
  }
}
