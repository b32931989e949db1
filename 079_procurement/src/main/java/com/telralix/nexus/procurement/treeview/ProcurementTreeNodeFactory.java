/*
 * Produces the procurement tree nodes and, for group, artifact, version and artifact-file nodes
 * alike, looks up which rules in the registry match the node's coordinates in this factory's
 * repository before the inherited decoration runs. Each decorate hook casts the node to
 * ProcurementTreeNode, the type that instantiateNode creates, and passes it with its path to
 * decorateNode. decorateNode turns the registry's match result into a single
 * ProcurementTreeNodeState plus the per-type rule ids, and stores both on the node.
 */
package com.telralix.nexus.procurement.treeview;

import com.telralix.nexus.procurement.Resolution;
import com.telralix.nexus.procurement.rules.ProcurementRuleMultiSet;
import com.telralix.nexus.procurement.rules.RuleRegistry;

import org.apache.maven.index.ArtifactInfo;
import org.apache.maven.index.treeview.IndexTreeView;
import org.apache.maven.index.treeview.TreeNode;
import org.apache.maven.index.treeview.TreeViewRequest;
import org.sonatype.nexus.index.treeview.DefaultMergedTreeNodeFactory;
import org.sonatype.nexus.proxy.repository.Repository;

public class ProcurementTreeNodeFactory
  extends DefaultMergedTreeNodeFactory
{
  /**
   * Source of the rule matches consulted for each decorated node.
   */
  private final RuleRegistry ruleRegistry;

  public ProcurementTreeNodeFactory(final Repository repository,
                                    final RuleRegistry ruleRegistry)
  {
    super(repository);
    this.ruleRegistry = ruleRegistry;
  }

  @Override
  protected TreeNode decorateGNode(final IndexTreeView tview,
                                   final TreeViewRequest req,
                                   final String path,
                                   final String groupName,
                                   final TreeNode node)
  {

    decorateNode((ProcurementTreeNode) node, path);

    return super.decorateGNode(tview, req, path, groupName, node);
  }

  @Override
  protected TreeNode decorateANode(final IndexTreeView tview,
                                   final TreeViewRequest req,
                                   final ArtifactInfo ai,
                                   final String path,
                                   final TreeNode node)
  {

    decorateNode((ProcurementTreeNode) node, path);

    return super.decorateANode(tview, req, ai, path, node);
  }

  @Override
  protected TreeNode decorateVNode(final IndexTreeView tview,
                                   final TreeViewRequest req,
                                   final ArtifactInfo ai,
                                   final String path,
                                   final TreeNode node)
  {

    decorateNode((ProcurementTreeNode) node, path);

    return super.decorateVNode(tview, req, ai, path, node);
  }

  @Override
  protected TreeNode decorateArtifactNode(final IndexTreeView tview,
                                          final TreeViewRequest req,
                                          final ArtifactInfo ai,
                                          final String path,
                                          final TreeNode node)
  {

    decorateNode((ProcurementTreeNode) node, path);

    return super.decorateArtifactNode(tview, req, ai, path, node);
  }

  protected void decorateNode(final ProcurementTreeNode node,
                              final String path)
  {
    String groupId = node.getGroupId();

    // A group node's id is derived from its path, not from getGroupId: a leading and a trailing
    // slash are dropped and the remaining slashes become dots, so "/org/apache/" gives
    // "org.apache".
    if (TreeNode.Type.G.equals(node.getType())) // group id requires some converting
    {
      if (node.getPath().startsWith("/")) {
        groupId = node.getPath().substring(1);
      }
      else {
        groupId = node.getPath();
      }
      if (groupId.endsWith("/")) {
        groupId = groupId.substring(0, groupId.length() - 1);
      }
      groupId = groupId.replace("/", ".");
    }

    // Matching uses the repository given to the constructor and the node's group id, artifact id
    // and version as they stand before the superclass decoration runs.
    final ProcurementRuleMultiSet resolutions = ruleRegistry.matchRules(getRepository(),
        groupId,
        node.getArtifactId(),
        node.getVersion());

    // An explicit approval or disapproval from peek wins; otherwise the state is RUNTIME if any
    // rule matched and NO_RULE if none did. Comparing from the constant's side lets a null peek
    // fall through to the rule-id check.
    final Resolution resolution = resolutions.peek();
    if (Resolution.APPROVED.equals(resolution)) {
      node.setRuleAppliedState(ProcurementTreeNodeState.APPROVED);
    }
    else if (Resolution.DISAPPROVED.equals(resolution)) {
      node.setRuleAppliedState(ProcurementTreeNodeState.DISAPPROVED);
    }
    else if (!resolutions.getContainedProcurementRuleIds().isEmpty()) {
      node.setRuleAppliedState(ProcurementTreeNodeState.RUNTIME);
    }
    else {
      node.setRuleAppliedState(ProcurementTreeNodeState.NO_RULE);
    }
    // Matching rule ids are recorded whatever the state, so a NO_RULE node ends with an empty
    // list.
    node.setAppliedArtifactResolutionIds(resolutions.getContainedProcurementRuleIds());
  }

  protected TreeNode instantiateNode(final IndexTreeView tview,
                                     final TreeViewRequest req,
                                     final String path,
                                     final boolean leaf,
                                     final String nodeName)
  {
    // Nodes are created as ProcurementTreeNode, which the casts in the decorate hooks rely on; the
    // path, leaf flag and name are not used here.
    return new ProcurementTreeNode(tview, req);
  }
}
