/*
 * Stand-in for the host's validation API: the validation group of an update.
 */
package org.sonatype.nexus.validation.group;

public interface Update
{
}
