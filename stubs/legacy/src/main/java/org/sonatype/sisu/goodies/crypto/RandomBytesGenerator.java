/*
 * Stand-in for the older host's goodies library: hands out random bytes from a secure source.
 */
package org.sonatype.sisu.goodies.crypto;

public interface RandomBytesGenerator
{
  byte[] generate(int size);
}
