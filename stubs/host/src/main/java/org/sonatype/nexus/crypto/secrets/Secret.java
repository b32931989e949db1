/*
 * Stand-in for the host's secrets API: a stored secret, known by its id.
 */
package org.sonatype.nexus.crypto.secrets;

public interface Secret
{
  String getId();

  char[] decrypt();
}
