/*
 * Describes one node of a tree for XML binding: a name, a path, a leaf flag and a list of child
 * nodes of the same type, so a whole tree nests inside one root node, with element names taken
 * from the getter annotations.
 */
package com.telralix.nexus.plugins.archive_browser.rest.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "archiveBrowserTreeNodeDTO", namespace = "")
@XmlRootElement(name = "archiveBrowserTreeNodeDTO", namespace = "")
public class ArchiveBrowserTreeNodeDTO implements Serializable
{
  private boolean _leaf;

  private String _nodeName;

  private String _path;

  /**
   * Stays null until setChildren or addChild supplies a list, so getChildren returns null for a
   * node never given children.
   */
  private List<ArchiveBrowserTreeNodeDTO> _children;

  @XmlElement(name = "leaf", namespace = "")
  public boolean getLeaf()
  {
    return _leaf;
  }

  public void setLeaf(boolean leaf)
  {
    _leaf = leaf;
  }

  @XmlElement(name = "nodeName", namespace = "")
  public String getNodeName()
  {
    return _nodeName;
  }

  public void setNodeName(String nodeName)
  {
    _nodeName = nodeName;
  }

  @XmlElement(name = "path", namespace = "")
  public String getPath()
  {
    return _path;
  }

  public void setPath(String path)
  {
    _path = path;
  }

  @XmlElement(name = "children", namespace = "")
  public List<ArchiveBrowserTreeNodeDTO> getChildren()
  {
    return _children;
  }

  public void setChildren(List<ArchiveBrowserTreeNodeDTO> children)
  {
    _children = children;
  }

  public void addChild(ArchiveBrowserTreeNodeDTO child)
  {
    // Creates the list on the first add; after setChildren, adds go into the caller's own list.
    if (_children == null)
    {
      _children = new ArrayList<ArchiveBrowserTreeNodeDTO>();
    }
    _children.add(child);
  }

}
