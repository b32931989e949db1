/*
 * Stand-in for the older host's indexer: builds the nodes of a repository's index tree, marking the
 * artifact nodes whose file the repository holds locally.
 */
package org.sonatype.nexus.index.treeview;

import org.apache.maven.index.ArtifactInfo;
import org.apache.maven.index.treeview.DefaultTreeNodeFactory;
import org.apache.maven.index.treeview.IndexTreeView;
import org.apache.maven.index.treeview.TreeNode;
import org.apache.maven.index.treeview.TreeViewRequest;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultMergedTreeNodeFactory
    extends DefaultTreeNodeFactory
{
  private final Repository repository;

  public DefaultMergedTreeNodeFactory(final Repository repository) {
    super(repository.getId());
    this.repository = repository;
  }

  public Repository getRepository() {
    return repository;
  }

  @Override
  protected TreeNode decorateArtifactNode(final IndexTreeView tview, final TreeViewRequest req,
                                          final ArtifactInfo ai, final String path, final TreeNode node)
  {
    TreeNode result = super.decorateArtifactNode(tview, req, ai, path, node);
    if (result instanceof DefaultMergedTreeNode) {
      DefaultMergedTreeNode merged = (DefaultMergedTreeNode) result;
      try {
        merged.setLocallyAvailable(repository.getLocalStorage().containsItem(repository,
            new ResourceStoreRequest(path, true)));
      }
      catch (java.io.IOException e) {
        merged.setLocallyAvailable(false);
      }
      // This stub takes timestamp and SHA-1 from the index entry and never sets MD5, initiator or
      // origin; the host's factory reads all of these from the stored item's attributes.
      merged.setArtifactTimestamp(ai.lastModified);
      merged.setArtifactSha1Checksum(ai.sha1);
    }
    return result;
  }

  @Override
  protected TreeNode instantiateNode(final IndexTreeView tview, final TreeViewRequest req, final String path,
                                     final boolean leaf, final String nodeName)
  {
    return new DefaultMergedTreeNode(tview, req);
  }
}
