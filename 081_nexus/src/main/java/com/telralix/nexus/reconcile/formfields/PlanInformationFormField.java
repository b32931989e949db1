/*
 * Value-less form field built from only an id, with the other superclass arguments null or false
 * and the type reconcile.planInformation.
 */
package com.telralix.nexus.reconcile.formfields;

import org.sonatype.nexus.formfields.AbstractFormField;

public class PlanInformationFormField
    extends AbstractFormField<Void>
{
  public PlanInformationFormField(final String id) {
    super(id, null, null, false, null);
  }

  @Override
  public String getType() {
    return "reconcile.planInformation";
  }
}
