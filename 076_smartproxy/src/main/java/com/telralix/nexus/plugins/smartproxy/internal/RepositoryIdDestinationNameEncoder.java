/*
 * Replaces every "." in a value with "_DOT_" and back again. For example, encode("a.b") gives
 * "a_DOT_b", and decode turns that back into "a.b".
 */
package com.telralix.nexus.plugins.smartproxy.internal;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Encodes and decodes <em>.</em> -> <em>_DOT_</em>.
 *
 */
public class RepositoryIdDestinationNameEncoder
    extends ComponentSupport
{
  @NonNls
  public static final String DOT = ".";

  @NonNls
  public static final String _DOT_ = "_DOT_";

  public String encode(final String value) {
    return value.replace(DOT, _DOT_);
  }

  public String decode(final String value) {
    return value.replace(_DOT_, DOT);
  }
}
