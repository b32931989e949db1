/*
 * Converts a string map to java.util.Properties text and back, and null passes through as null in
 * both directions. write stores the map with Properties.store, which adds a timestamp comment line
 * and escapes special characters. read loads that text and copies every string property into a new
 * HashMap.
 */
package com.telralix.nexus.reconcile.datastore;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A string map kept in one text column, in properties file form.
 */
final class PropertiesText
{
  private PropertiesText() {
  }

  static String write(final Map<String, String> values) {
    if (values == null) {
      return null;
    }
    Properties properties = new Properties();
    // A null key or value makes putAll throw NullPointerException, because Properties is a
    // Hashtable.
    properties.putAll(values);
    StringWriter writer = new StringWriter();
    try {
      properties.store(writer, null);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return writer.toString();
  }

  static Map<String, String> read(final String text) {
    if (text == null) {
      return null;
    }
    Properties properties = new Properties();
    try {
      properties.load(new StringReader(text));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, String> values = new HashMap<>();
    properties.stringPropertyNames().forEach(name -> values.put(name, properties.getProperty(name)));
    return values;
  }
}
