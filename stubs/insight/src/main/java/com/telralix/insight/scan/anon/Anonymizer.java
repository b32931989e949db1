// Stand-in for the outside scanner library: hides identifying names in scan data (a stable SHA-1 of the text).
package com.telralix.insight.scan.anon;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class Anonymizer
{
  public String anonymize(final String text) {
    if (text == null) {
      return null;
    }
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
