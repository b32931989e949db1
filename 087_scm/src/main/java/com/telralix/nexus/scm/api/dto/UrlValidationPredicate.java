/*
 * Pairs a string test with the message reported when a URL segment fails it.
 */
package com.telralix.nexus.scm.api.dto;

import java.util.function.Predicate;

public abstract class UrlValidationPredicate
    implements Predicate<String>
{
  public abstract String getErrorMessage();
}
