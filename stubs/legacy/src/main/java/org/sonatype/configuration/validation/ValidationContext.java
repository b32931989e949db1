/*
 * Stand-in for the older host's configuration library: what a validation has already seen.
 */
package org.sonatype.configuration.validation;

public interface ValidationContext
{
}
