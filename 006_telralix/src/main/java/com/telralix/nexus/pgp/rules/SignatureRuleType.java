/*
 * Describes the signature rule type for the procurement framework: type id signature, a display
 * name and description, plus one optional boolean property, requireSignature, that
 * SignatureProcurementRule reads.
 */
package com.telralix.nexus.pgp.rules;

import com.telralix.nexus.procurement.rules.AbstractRuleType;
import com.telralix.nexus.procurement.rules.ProcurementRulePropertyDescriptor;
import com.telralix.nexus.procurement.rules.PropertyType;

public class SignatureRuleType extends AbstractRuleType implements SignatureRuleTypeConst
{

  public SignatureRuleType()
  {
    ProcurementRulePropertyDescriptor signatureIgnoreProperty = new ProcurementRulePropertyDescriptor();

    signatureIgnoreProperty.setId(SignatureRuleTypeConst.REQUIRE_SIGNATURE_KEY);
    signatureIgnoreProperty.setName("Require signature presence");
    // Optional; when unset the rule reads it as false and passes missing signatures on as
    // ignorable.
    signatureIgnoreProperty.setRequired(false);
    signatureIgnoreProperty.setType(PropertyType.BOOLEAN);
    signatureIgnoreProperty.setHelpText("If this option is enabled, artifacts " +
                                        "with missing signatures will be denied.");

    addPropertyDescriptor(signatureIgnoreProperty);
  }

  @Override
  public String getType()
  {
    // Must equal SignatureRuleTypeConst.TYPE, or SignatureRuleProvider.createRule rejects this
    // type.
    return "signature";
  }

  @Override
  public String getDescription()
  {
    return "Signature validation rule based on a group, artifact, or version.";
  }

  @Override
  public String getName()
  {
    return "Signature Validation Rule";
  }
}
