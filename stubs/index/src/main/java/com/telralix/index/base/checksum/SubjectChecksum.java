/*
 * Stand-in for the outside RDF index library: a subject and the checksum of the statements about it.
 */
package com.telralix.index.base.checksum;

import com.telralix.index.api.model.Resource;

public class SubjectChecksum
{
  private final Resource subject;

  private final String checksum;

  public SubjectChecksum(final Resource subject, final String checksum) {
    this.subject = subject;
    this.checksum = checksum;
  }

  public Resource subject() {
    return subject;
  }

  public String checksum() {
    return checksum;
  }
}
