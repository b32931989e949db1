/*
 * Stand-in for the host's repository API: a request the repository cannot serve as asked (answered 400).
 */
package org.sonatype.nexus.repository;

public class BadRequestException
    extends javax.ws.rs.BadRequestException
{
  public BadRequestException(final String message) {
    super(message);
  }
}
