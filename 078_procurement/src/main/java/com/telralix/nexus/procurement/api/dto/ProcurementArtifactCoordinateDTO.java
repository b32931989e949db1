/*
 * Carries a group, artifact and version triple as a serializable value that JAXB binds to an XML
 * type with groupId, artifactId and version elements, each in no namespace. The fields are set
 * either together by the three-argument constructor or one at a time through the setters.
 */
package com.telralix.nexus.procurement.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ArtifactCoordinate DTO.
 *
 */
@XmlType(name = "procurementArtifactCoordinateDTO", namespace = "")
public class ProcurementArtifactCoordinateDTO
    implements Serializable
{
  private String _groupId;

  private String _artifactId;

  private String _version;

  /**
   * JAXB needs this no-argument constructor to create the object before it fills the fields
   * through the setters.
   */
  public ProcurementArtifactCoordinateDTO() {
  }

  public ProcurementArtifactCoordinateDTO(String groupId, String artifactId, String version) {
    this._groupId = groupId;
    this._artifactId = artifactId;
    this._version = version;
  }

  @XmlElement(name = "groupId", namespace = "")
  public String getGroupId() {
    return _groupId;
  }

  public void setGroupId(String _groupId) {
    this._groupId = _groupId;
  }

  @XmlElement(name = "artifactId", namespace = "")
  public String getArtifactId() {
    return _artifactId;
  }

  public void setArtifactId(String _artifactId) {
    this._artifactId = _artifactId;
  }

  @XmlElement(name = "version", namespace = "")
  public String getVersion() {
    return _version;
  }

  public void setVersion(String _version) {
    this._version = _version;
  }
}
