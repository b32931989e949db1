/*
 * Stand-in for the outside RDF index library: a checksum of an artifact, being built.
 */
package com.telralix.index.maven.builder;

import com.telralix.index.maven.model.ChecksumValue;

public class ChecksumBuilder
{
  private ChecksumValue value;

  public ChecksumBuilder value(final ChecksumValue value) {
    this.value = value;
    return this;
  }

  public ChecksumValue value() {
    return value;
  }
}
