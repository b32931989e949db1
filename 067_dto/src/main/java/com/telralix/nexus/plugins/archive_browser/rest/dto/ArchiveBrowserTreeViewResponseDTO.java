/*
 * Wraps one tree node, the root of a nested tree, as the data element of a response whose XML root
 * is archiveBrowserTreeViewResponse; data stays null until set.
 */
package com.telralix.nexus.plugins.archive_browser.rest.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "archiveBrowserTreeViewResponseDTO", namespace = "")
@XmlRootElement(name = "archiveBrowserTreeViewResponse", namespace = "")
public class ArchiveBrowserTreeViewResponseDTO implements Serializable
{

  private ArchiveBrowserTreeNodeDTO _data;

  @XmlElement(name = "data", namespace = "")
  public ArchiveBrowserTreeNodeDTO getData()
  {
    return _data;
  }

  public void setData(ArchiveBrowserTreeNodeDTO data)
  {
    _data = data;
  }
}
