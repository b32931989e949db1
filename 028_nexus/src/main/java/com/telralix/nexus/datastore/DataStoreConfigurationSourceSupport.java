package com.telralix.nexus.datastore;

import java.util.regex.Pattern;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Support for data store configuration sources: the rule for store names a source is asked for.
 */
public abstract class DataStoreConfigurationSourceSupport
    extends ComponentSupport
{
  /**
   * A letter, then letters, digits, '_' or '-': names become parts of property and variable names.
   */
  private static final Pattern STORE_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_-]*");

  protected void checkName(final String storeName) {
    checkArgument(storeName != null && STORE_NAME.matcher(storeName).matches(), "Invalid data store name: %s",
        storeName);
  }
}
