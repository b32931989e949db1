/*
 * Holds one node of a procurement tree as a value that XStream writes for the UI: the constructor
 * takes every value at once, and the getters only read them back. A node nests its child nodes in
 * its children list, so a whole tree is written starting from its root. Besides its place in the
 * tree (type, leaf flag, name, path), a node may carry groupId/artifactId/version coordinates, the
 * repository id, checksums, details of the artifact's origin and initiator, and the applied rule
 * state with its resolution lists.
 */
package com.telralix.nexus.procurement.treeview;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * A node of the procurement tree view as sent to the UI. Fields are final and set only in the
 * constructor; children is null for a node without children.
 */
@XStreamAlias("procurementTreeNode")
public class ProcurementTreeNodeDTO
{
    private final String type;
    private final boolean leaf;
    private final String nodeName;
    private final String path;
    private final List<ProcurementTreeNodeDTO> children;

    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String repositoryId;

    private final boolean locallyAvailable;
    /**
     * A plain long passed through unchanged; the class applies no unit or epoch conversion, so the
     * builder decides what it means.
     */
    private final long artifactTimestamp;
    private final String artifactSha1Checksum;
    private final String artifactMd5Checksum;
    private final String initiatorUserId;
    private final String initiatorIpAddress;
    private final String artifactOriginReason;
    private final String artifactOriginUrl;

    /**
     * A free string rather than an enum, so any value the builder passes is written as it is.
     */
    private final String ruleAppliedState;
    /**
     * Stored without a null check or copy, like children; a null here is kept as null.
     */
    private final List<ProcurementTreeNodeTypeListDTO> appliedArtifactResolutions;

    /**
     * The arguments are positional, and many of them are Strings, so two swapped arguments still
     * compile; match them by order against the field list when calling.
     */
    public ProcurementTreeNodeDTO(String type, boolean leaf, String nodeName, String path,
                                  List<ProcurementTreeNodeDTO> children,
                                  String groupId, String artifactId, String version, String repositoryId,
                                  boolean locallyAvailable, long artifactTimestamp,
                                  String artifactSha1Checksum, String artifactMd5Checksum,
                                  String initiatorUserId, String initiatorIpAddress,
                                  String artifactOriginReason, String artifactOriginUrl,
                                  String ruleAppliedState,
                                  List<ProcurementTreeNodeTypeListDTO> appliedArtifactResolutions)
    {
        this.type = type;
        // Nothing ties leaf to children: a node can be built with leaf true and a non-empty
        // children list, so the builder must keep the two consistent.
        this.leaf = leaf;
        this.nodeName = nodeName;
        this.path = path;
        // The list is stored by reference, so a caller that changes it after construction also
        // changes this node.
        this.children = children;
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.repositoryId = repositoryId;
        this.locallyAvailable = locallyAvailable;
        this.artifactTimestamp = artifactTimestamp;
        this.artifactSha1Checksum = artifactSha1Checksum;
        this.artifactMd5Checksum = artifactMd5Checksum;
        this.initiatorUserId = initiatorUserId;
        this.initiatorIpAddress = initiatorIpAddress;
        this.artifactOriginReason = artifactOriginReason;
        this.artifactOriginUrl = artifactOriginUrl;
        this.ruleAppliedState = ruleAppliedState;
        this.appliedArtifactResolutions = appliedArtifactResolutions;
    }

    public String getType()
    {
        return type;
    }

    public boolean isLeaf()
    {
        return leaf;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public String getPath()
    {
        return path;
    }

    public List<ProcurementTreeNodeDTO> getChildren()
    {
        return children;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public String getArtifactId()
    {
        return artifactId;
    }

    public String getVersion()
    {
        return version;
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }

    public boolean isLocallyAvailable()
    {
        return locallyAvailable;
    }

    public long getArtifactTimestamp()
    {
        return artifactTimestamp;
    }

    public String getArtifactSha1Checksum()
    {
        return artifactSha1Checksum;
    }

    public String getArtifactMd5Checksum()
    {
        return artifactMd5Checksum;
    }

    public String getInitiatorUserId()
    {
        return initiatorUserId;
    }

    public String getInitiatorIpAddress()
    {
        return initiatorIpAddress;
    }

    public String getArtifactOriginReason()
    {
        return artifactOriginReason;
    }

    public String getArtifactOriginUrl()
    {
        return artifactOriginUrl;
    }

    public String getRuleAppliedState()
    {
        return ruleAppliedState;
    }

    public List<ProcurementTreeNodeTypeListDTO> getAppliedArtifactResolutions()
    {
        return appliedArtifactResolutions;
    }
}
