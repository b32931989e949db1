/*
 * Stand-in for the outside RDF index library: checks user-given URIs and local names.
 */
package com.telralix.index.base;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

public final class UriValidator
{
  private static final Pattern LOCAL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

  private UriValidator() {
  }

  /**
   * @throws IllegalArgumentException naming what was checked, when the text is no absolute URI
   */
  public static void assertUriValid(final String what, final String uri) {
    try {
      if (uri == null || !new java.net.URI(uri).isAbsolute()) {
        throw new IllegalArgumentException(what + " [" + uri + "] is not an absolute URI");
      }
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(what + " [" + uri + "] is not a valid URI: " + e.getMessage());
    }
  }

  /**
   * @throws IllegalArgumentException naming what was checked, when the text can't end a URI
   */
  public static void assertLocalNameValid(final String what, final String localName) {
    if (localName == null || !LOCAL_NAME.matcher(localName).matches()) {
      throw new IllegalArgumentException(what + " [" + localName + "] is not a valid name");
    }
  }
}
