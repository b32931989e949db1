/*
 * Stand-in for the host's version normalizer: a version in a form whose text order is the version order (each
 * run of digits zero-padded to nine places).
 */
package org.sonatype.nexus.repository.search.normalize;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonatype.nexus.repository.Format;

public class VersionNormalizerService
{
  private static final Pattern DIGITS = Pattern.compile("\\d+");

  public String getNormalizedVersionByFormat(final String version, final Format format) {
    Matcher matcher = DIGITS.matcher(version);
    StringBuilder normalized = new StringBuilder();
    while (matcher.find()) {
      matcher.appendReplacement(normalized, String.format("%09d", Long.parseLong(matcher.group())));
    }
    matcher.appendTail(normalized);
    return normalized.toString();
  }
}
