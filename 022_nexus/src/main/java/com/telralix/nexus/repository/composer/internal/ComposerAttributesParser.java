/*
 * Turns selected composer.json fields into single display strings. A static table maps each
 * supported key to one of four parsers, chosen by the field's JSON shape. parse looks the key up
 * and returns null for unknown keys, wrong shapes or blank values, so callers can drop those
 * attributes.
 */
package com.telralix.nexus.repository.composer.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ComposerAttributesParser {

  /**
   * Filled once in the static block and only read afterwards; a key with no entry here is never
   * parsed.
   */
  private static final Map<String, BiFunction<Map<String, Object>, String, String>> ATTRIBUTE_PARSER = new HashMap<>();

  static {
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_NAME, ComposerAttributesParser::parseString);
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_HOMEPAGE, ComposerAttributesParser::parseString);
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_DESCRIPTION, ComposerAttributesParser::parseString);
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_KEYWORDS, ComposerAttributesParser::parseKeywords);
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_LICENSE, ComposerAttributesParser::parseString);
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_AUTHORS, ComposerAttributesParser::parseAuthors);
    // The require field is a name-to-constraint object like support, so it shares that parser:
    // {"php":">=7.4"} becomes "php:>=7.4".
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_REQUIRE, ComposerAttributesParser::parseSupport);
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_SUPPORT, ComposerAttributesParser::parseSupport);
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_TYPE, ComposerAttributesParser::parseString);
    ATTRIBUTE_PARSER.put(ComposerAttributes.P_VERSION, ComposerAttributesParser::parseString);
  }

  private static String parseKeywords(@Nonnull final Map<String, Object> composerJsonMap, String paramKey) {
    if (composerJsonMap.containsKey(paramKey) && composerJsonMap.get(paramKey) instanceof List) {
      List<String> keywords = (List<String>) composerJsonMap.get(paramKey);
      // Blank keywords are dropped before joining, so ["http", " ", "client"] gives "http,
      // client"; an empty list gives an empty string, not null.
      return keywords.stream()
          .filter(k -> !k.trim().isEmpty())
          .collect(Collectors.joining(", "));
    }

    return null;
  }

  private static String parseAuthors(@Nonnull final Map<String, Object> composerJsonMap, String paramKey) {
    if (composerJsonMap.containsKey(paramKey) && composerJsonMap.get(paramKey) instanceof List) {
      List<Map<String, String>> authors = (List<Map<String, String>>) composerJsonMap.get(paramKey);

      // An empty author list gives null here, whereas an empty keyword list gives an empty string.
      if (authors.isEmpty()) {
        return null;
      }

      // Each author map becomes "name <email>", so name N with email E gives "N <E>", and authors
      // are joined with a comma and a space.
      return authors.stream()
          .map(author -> String.format("%s <%s>", author.get("name"), author.get("email")))
          .collect(Collectors.joining(", "));
    }

    return null;
  }

  private static String parseSupport(@Nonnull final Map<String, Object> composerJsonMap, String paramKey) {
    // No containsKey check is needed, because a missing key yields null and instanceof is false
    // for null. Entry order follows the map's own iteration order.
    if (composerJsonMap.get(paramKey) instanceof Map) {
      return ((Map<String, String>) composerJsonMap.get(paramKey))
          .entrySet().stream()
          .map(entry -> String.format("%s:%s", entry.getKey(), entry.getValue()))
          .collect(Collectors.joining(", "));
    }

    return null;
  }

  private static String parseString(@Nonnull final Map<String, Object> composerJsonMap, String paramKey) {
    Object value = composerJsonMap.get(paramKey);

    // Numbers, arrays and other non-string values are rejected rather than converted, and a
    // whitespace-only value such as "  " also ends as null after trimming.
    if (!(value instanceof String) || ((String)value).isEmpty()) {
      return null;
    }

    String strValue = ((String) value).trim();

    return strValue.isEmpty() ? null : strValue;
  }

  /**
   * Parse a single whitelisted attribute from the composer.json map; returns null for keys without a parser.
   */
  public static String parse(@Nonnull final Map<String, Object> composerJsonMap, String paramKey) {
    if (ATTRIBUTE_PARSER.containsKey(paramKey)) {
      return ATTRIBUTE_PARSER.get(paramKey).apply(composerJsonMap, paramKey);
    }

    return null;
  }
}
