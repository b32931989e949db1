package com.telralix.nexus.clm.config;

import java.io.Serializable;

/**
 * One additional setting of the IQ server connection, by name.
 */
public class CProperty
    implements Serializable
{
  private String name;

  private String value;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(final String value) {
    this.value = value;
  }
}
