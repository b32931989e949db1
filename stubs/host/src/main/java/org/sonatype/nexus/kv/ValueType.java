/*
 * Stand-in for the host's key-value store API: the type of a stored value.
 */
package org.sonatype.nexus.kv;

public enum ValueType
{
  BOOLEAN,
  CHARACTER,
  NUMBER,
  OBJECT
}
