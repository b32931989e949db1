/*
 * Describes the "simple" rule type: its identifier, display name and description, and a single
 * required boolean property under the approval key that SimpleProcurementRule reads to decide
 * approve or deny.
 */
package com.telralix.nexus.procurement.rules.simple;

import com.telralix.nexus.procurement.rules.AbstractRuleType;
import com.telralix.nexus.procurement.rules.ProcurementRulePropertyDescriptor;
import com.telralix.nexus.procurement.rules.PropertyType;

public class SimpleRuleType
    extends AbstractRuleType
{
  /**
   * Type string that SimpleRuleProvider compares against when creating rules.
   */
  public static final String TYPE = "simple";

  public static final String IS_APPROVED_KEY = "isApproved";

  public SimpleRuleType()
  {
    ProcurementRulePropertyDescriptor licenseTypeProperty = new ProcurementRulePropertyDescriptor();
    licenseTypeProperty.setId( IS_APPROVED_KEY );
    licenseTypeProperty.setName( "Is approved?" );
    licenseTypeProperty.setRequired( true );
    licenseTypeProperty.setType( PropertyType.BOOLEAN );
    licenseTypeProperty.setHelpText( "Check to approve, uncheck to deny." );
    // Registered in the constructor, so each instance describes this property as soon as it is
    // built.
    addPropertyDescriptor( licenseTypeProperty );
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public String getDescription()
  {
    return "Forced approve/deny rule for a group, artifact, or version.";
  }

  @Override
  public String getName()
  {
    return "Forced Approve/Deny Rule";
  }
}
