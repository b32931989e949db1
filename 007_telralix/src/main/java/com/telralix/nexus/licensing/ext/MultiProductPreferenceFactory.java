package com.telralix.nexus.licensing.ext;

import java.util.Locale;
import java.util.prefs.Preferences;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hands out the Java preferences node of a product of the family, kept for the operating system user: the node
 * of product "COMMUNITY" is "org/sonatype/nexus/community" under the user root.
 */
@Component
@Scope("singleton")
public class MultiProductPreferenceFactory
{
  private static final String PRODUCTS_PATH = "org/sonatype/nexus/";

  public Preferences nodeForProduct(final String product) {
    return Preferences.userRoot().node(PRODUCTS_PATH + product.toLowerCase(Locale.ENGLISH));
  }
}
