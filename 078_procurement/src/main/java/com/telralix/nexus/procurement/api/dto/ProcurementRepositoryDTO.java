/*
 * Holds the three string identifiers of one procured repository, bound to XML field by field under
 * the type name procuredRepository. It is the item type of the repository list response and the
 * payload of the start request.
 */
package com.telralix.nexus.procurement.api.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "procuredRepository")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRepositoryDTO

{
  private String repositoryId;

  private String targetClassId;

  private String targetId;

  public String getRepositoryId() {
      return repositoryId;
  }

  public void setRepositoryId(String repositoryId) {
      this.repositoryId = repositoryId;
  }

  public String getTargetClassId() {
      return targetClassId;
  }

  public void setTargetClassId(String targetClassId) {
      this.targetClassId = targetClassId;
  }

  public String getTargetId() {
      return targetId;
  }

  public void setTargetId(String targetId) {
      this.targetId = targetId;
  }

}
