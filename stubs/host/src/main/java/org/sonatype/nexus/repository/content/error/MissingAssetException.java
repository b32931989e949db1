/*
 * Stand-in for the host's content API: an asset a move or copy needs is missing from its repository.
 */
package org.sonatype.nexus.repository.content.error;

public class MissingAssetException
    extends RuntimeException
{
  public MissingAssetException(
      final String path,
      final String format,
      final boolean writableMember,
      final String repositoryName,
      final String componentName)
  {
    super("Missing " + format + " asset " + path + " of " + componentName + " in " + repositoryName
        + (writableMember ? " (the writable member of a group)" : ""));
  }
}
