package com.telralix.nexus.procurement.persist;

import org.sonatype.configuration.validation.ValidationContext;
import org.sonatype.configuration.validation.ValidationResponse;

/**
 * A dedicated instance of ValidationResponse, for Procurement to provide Procurement-specific ValidationContext.
 */
public class ProcurementValidationResponse
    extends ValidationResponse
{

  /**
   * Returns a new empty procurement context on every call, so nothing recorded in it carries over.
   */
  @Override
  protected ValidationContext doGetContext() {
    return new ProcurementValidationContext();
  }

}
