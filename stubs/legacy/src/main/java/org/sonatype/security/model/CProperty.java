/*
 * Stand-in for the older host's security model: a key and value of a privilege.
 */
package org.sonatype.security.model;

public class CProperty
{
  private String key;

  private String value;

  public String getKey() {
    return key;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(final String value) {
    this.value = value;
  }
}
