/*
 * Stand-in for the host's RubyGems format: the specification parsed from a gem's metadata (the stand-in has no
 * RubyGems repositories, so none is ever parsed).
 */
package org.sonatype.nexus.repository.rubygems.marshal;

public class GemSpecification
{
}
