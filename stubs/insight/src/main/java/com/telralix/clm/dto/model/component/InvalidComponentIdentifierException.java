/*
 * Stand-in for the policy server client's data model: a component identifier that is not valid for its format.
 */
package com.telralix.clm.dto.model.component;

public class InvalidComponentIdentifierException
    extends Exception
{
  public InvalidComponentIdentifierException(final String message) {
    super(message);
  }
}
