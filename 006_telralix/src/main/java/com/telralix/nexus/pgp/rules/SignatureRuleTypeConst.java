package com.telralix.nexus.pgp.rules;

/**
 * Signature Rule Type Constants.
 */
public interface SignatureRuleTypeConst
{

  /**
   * Type string matched by SignatureRuleProvider.createRule.
   */
  String TYPE = "signature";

  /**
   * Property key read by SignatureProcurementRule.evaluate.
   */
  String REQUIRE_SIGNATURE_KEY = "requireSignature";

}
