/*
 * Supplies signature rules to the procurement framework: it advertises one SignatureRuleType and
 * builds a SignatureProcurementRule for a requested type whose getType() equals
 * SignatureRuleTypeConst.TYPE, handing every rule the same injected PGPKeyManager and
 * ProcurementManager. Other types raise UnsupportedRuleException.
 */
package com.telralix.nexus.pgp.rules;

import com.google.common.base.Preconditions;
import com.telralix.nexus.pgp.PGPKeyManager;
import com.telralix.nexus.procurement.ArtifactCoordinate;
import com.telralix.nexus.procurement.ProcurementManager;
import com.telralix.nexus.procurement.rules.AbstractRuleProvider;
import com.telralix.nexus.procurement.rules.ProcurementRule;
import com.telralix.nexus.procurement.rules.RuleType;
import com.telralix.nexus.procurement.rules.UnsupportedRuleException;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Named("signature")
@Singleton
public class SignatureRuleProvider extends AbstractRuleProvider
{

  private final PGPKeyManager pgpKeyManager;

  private final ProcurementManager procurementManager;

  @Inject
  public SignatureRuleProvider(final PGPKeyManager pgpKeyManager, final ProcurementManager procurementManager)
  {
    this.pgpKeyManager = Preconditions.checkNotNull(pgpKeyManager);
    this.procurementManager = Preconditions.checkNotNull(procurementManager);
  }

  @Override
  protected void addSupportedRuleTypes(List<RuleType> ruleTypes)
  {
    ruleTypes.add(new SignatureRuleType());
  }

  @Override
  public ProcurementRule createRule(final String id, final ArtifactCoordinate coord, final RuleType type,
                                    final Map<String, String> properties) throws UnsupportedRuleException
  {
    // Matching is by type string only, so any RuleType reporting 'signature' is accepted, not just
    // SignatureRuleType instances.
    if (SignatureRuleTypeConst.TYPE.equals(type.getType())) {
      return new SignatureProcurementRule(id, coord, type, properties, this.pgpKeyManager, this.procurementManager);
    }
    else {
      throw new UnsupportedRuleException("Rule of type '" + type.getType() + "' is not supported!");
    }
  }
}
