/*
 * Stand-in for the host's configuration import API: a repository names a blob store the instance lacks.
 */
package org.sonatype.nexus.configuration.validation;

public class MissingBlobStoreException
    extends RuntimeException
{
  public MissingBlobStoreException(final String repositoryName, final String blobStoreName) {
    super(String.format("Repository '%s' requires blob store '%s', which does not exist", repositoryName,
        blobStoreName));
  }
}
