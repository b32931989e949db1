/*
 * Holds a tree-view node extended with procurement data: the rule state that applies to the
 * component and, per type id, the ids of the rules that matched it. The factory fills these
 * through the two setters while decorating a node. toDTO later walks the node and its
 * ProcurementTreeNode descendants recursively to build a transfer object that carries both the
 * inherited coordinates and this extra data.
 */
package com.telralix.nexus.procurement.treeview;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.index.treeview.IndexTreeView;
import org.apache.maven.index.treeview.TreeNode;
import org.apache.maven.index.treeview.TreeViewRequest;
import org.sonatype.nexus.index.treeview.DefaultMergedTreeNode;

/**
 * Procurement Tree node
 */
@XStreamAlias("node")
public class ProcurementTreeNode
    extends DefaultMergedTreeNode
{
  /**
   * Stored as the enum constant's name rather than the enum, so toDTO can hand the text on
   * directly; null means no state has been set.
   */
  private String ruleAppliedState;

  private List<ProcurementTreeNodeTypeList> appliedArtifactResolutionIds = new ArrayList<ProcurementTreeNodeTypeList>();

  public ProcurementTreeNode(final IndexTreeView tview, final TreeViewRequest request) {
    super(tview, request);
  }

  public ProcurementTreeNodeState getRuleAppliedState() {
    if (ruleAppliedState == null) { return null; }
    // valueOf maps the stored name back to its constant and would throw IllegalArgumentException
    // for a name that is not one.
    return ProcurementTreeNodeState.valueOf(ruleAppliedState);
  }

  public void setRuleAppliedState(final ProcurementTreeNodeState ruleAppliedState) {
    this.ruleAppliedState = ruleAppliedState == null ? null : ruleAppliedState.toString();
  }

  public List<ProcurementTreeNodeTypeList> getAppliedArtifactResolutionIds() {
    return appliedArtifactResolutionIds;
  }

  public void setAppliedArtifactResolutionIds(final List<ProcurementTreeNodeTypeList> appliedArtifactResolutionIds) {
    this.appliedArtifactResolutionIds = appliedArtifactResolutionIds;
  }

  public void setAppliedArtifactResolutionIds(final Map<String, Set<String>> appliedArtifactResolutions) {
    // Rebuilds the list in the map's iteration order, one entry per map key, copying each rule-id
    // set into a new list; for example a key x mapped to r1 and r2 becomes one entry with type id
    // x and rule ids r1 and r2.
    appliedArtifactResolutionIds.clear();
    for (final Map.Entry<String, Set<String>> entry : appliedArtifactResolutions.entrySet()) {
      appliedArtifactResolutionIds.add(new ProcurementTreeNodeTypeList(entry.getKey(), new ArrayList<String>(entry.getValue())));
    }
  }

  public ProcurementTreeNodeDTO toDTO() {
    // map children
    List<ProcurementTreeNodeDTO> dtoChildren = null;
    final List<TreeNode> children = getChildren();
    // With no children the DTO gets null rather than an empty list, and children that are not
    // ProcurementTreeNode instances are left out.
    if (children != null && !children.isEmpty()) {
      dtoChildren = Lists.newArrayList();
      for (TreeNode childNode : children) {
        if (childNode instanceof ProcurementTreeNode) {
          final ProcurementTreeNodeDTO child = ((ProcurementTreeNode) childNode).toDTO();
          dtoChildren.add(child);
        }
      }
    }

    // create a list of the applied artifact resolutions
    final List<ProcurementTreeNodeTypeListDTO> appliedArtifactResolutions = Lists.newArrayList();
    for (ProcurementTreeNodeTypeList resolution : this.getAppliedArtifactResolutionIds()) {
      appliedArtifactResolutions.add(resolution.toDTO());
    }

    return new ProcurementTreeNodeDTO(
      this.getType().name(),
      this.isLeaf(),
      this.getNodeName(),
      this.getPath(),
      dtoChildren,

      this.getGroupId(),
      this.getArtifactId(),
      this.getVersion(),
      this.getRepositoryId(),

      this.isLocallyAvailable(),
      this.getArtifactTimestamp(),
      this.getArtifactSha1Checksum(),
      this.getArtifactMd5Checksum(),
      this.getInitiatorUserId(),
      this.getInitiatorIpAddress(),
      this.getArtifactOriginReason(),
      this.getArtifactOriginUrl(),

      this.ruleAppliedState,
      appliedArtifactResolutions
    );
  }
}
