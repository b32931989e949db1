/*
 * Stand-in for the older host's indexer: searches the Maven index of the repositories.
 */
package org.sonatype.nexus.index;

import java.util.List;
import org.apache.maven.index.ArtifactInfoFilter;
import org.apache.maven.index.IteratorSearchResponse;
import org.apache.maven.index.SearchType;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import java.io.IOException;
import org.apache.maven.index.treeview.TreeNode;
import org.apache.maven.index.treeview.TreeNodeFactory;

public interface IndexerManager
{
  /**
   * Artifacts with the coordinates (null or empty parts match anything), in the repository or in
   * all when it is null.
   */
  IteratorSearchResponse searchArtifactIterator(String groupId, String artifactId, String version,
                                                String packaging, String classifier, String repositoryId,
                                                Integer from, Integer count, Integer hitLimit,
                                                boolean uniqueRGA, SearchType searchType,
                                                List<ArtifactInfoFilter> filters)
      throws NoSuchRepositoryException;

  /**
   * Artifacts whose file has the SHA-1 checksum.
   */
  IteratorSearchResponse searchArtifactSha1ChecksumIterator(String sha1Checksum, String repositoryId, Integer from,
                                                            Integer count, Integer hitLimit,
                                                            List<ArtifactInfoFilter> filters)
      throws NoSuchRepositoryException;

  /**
   * The node at the path of the repository's index tree, built by the factory.
   */
  TreeNode listNodes(TreeNodeFactory factory, String path, String repositoryId)
      throws NoSuchRepositoryException, IOException;
}
