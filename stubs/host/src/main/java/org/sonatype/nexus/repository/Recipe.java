/*
 * Stand-in for the host's repository API: attaches a format's facets of one type to a repository; a recipe
 * bean is qualified by its name "<format>-<type>".
 */
package org.sonatype.nexus.repository;

public interface Recipe
{
  Format getFormat();

  Type getType();

  void apply(Repository repository) throws Exception;
}
