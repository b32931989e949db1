/*
 * Carries one entry of a settings template list as a serializable bean that JAXB maps to XML,
 * holding an id, a read-only flag and two URIs. Each getter names its XML element, in the empty
 * namespace, while the setters only store values.
 */
package com.telralix.nexus.rest.templates.settings.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty namespace leaves both the type name and its elements unqualified in XML.
 */
@XmlType( name = "m2SettingsTemplateListResponseDto", namespace = "")
public class M2SettingsTemplateListResponseDto implements Serializable {

  private String _downloadURI;
  /**
   * Stays false until a caller sets it.
   */
  private boolean _readonly;
  private String _resourceURI;
  private String _id;

  /**
   * Element names drop the fields' leading underscore.
   */
  @XmlElement( name="downloadURI", namespace="")
  public String getDownloadURI() {
    return this._downloadURI;
  }

  public void setDownloadURI(String _downloadURI) {
    this._downloadURI = _downloadURI;
  }

  @XmlElement( name="readonly", namespace="")
  public boolean getReadonly() {
    return this._readonly;
  }

  public void setReadonly(boolean _readonly) {
    this._readonly = _readonly;
  }

  @XmlElement( name="resourceURI", namespace="")
  public String getResourceURI() {
    return this._resourceURI;
  }

  public void setResourceURI(String _resourceURI) {
    this._resourceURI = _resourceURI;
  }

  @XmlElement( name="id", namespace="")
  public String getId() {
    return this._id;
  }

  public void setId(String _id) {
    this._id = _id;
  }

}
