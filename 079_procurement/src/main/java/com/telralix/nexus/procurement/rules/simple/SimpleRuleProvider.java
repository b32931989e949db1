/*
 * Plugs the simple rule type into rule creation: it advertises SimpleRuleType as its supported
 * type and builds SimpleProcurementRule instances for it, rejecting any other type.
 */
package com.telralix.nexus.procurement.rules.simple;

import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.rules.AbstractRuleProvider;
import com.telralix.nexus.procurement.rules.ProcurementRule;
import com.telralix.nexus.procurement.rules.RuleType;
import com.telralix.nexus.procurement.rules.UnsupportedRuleException;

import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

@Named( "simple" )
@Singleton
public class SimpleRuleProvider
    extends AbstractRuleProvider
{

  @Override
  protected void addSupportedRuleTypes( List<RuleType> types )
  {
    types.add( new SimpleRuleType() );
  }

  @Override
  public ProcurementRule createRule( String name, ArtifactCoordinate artifact, RuleType ruleType,
                                     Map<String, String> properties )
      throws UnsupportedRuleException
  {
    // Matching is by the type string "simple", not by RuleType instance; the properties map is
    // handed over as given, so the caller must supply the approval key or the rule resolves to
    // DISAPPROVED.
    if ( SimpleRuleType.TYPE.equals( ruleType.getType() ) )
    {
      return new SimpleProcurementRule( name, artifact, ruleType, properties );
    }

    throw new UnsupportedRuleException( new StringBuilder().append( "Rule of type '" ).append(
        ruleType.getType() ).append( "' is not supported!" ).toString() );
  }
}
