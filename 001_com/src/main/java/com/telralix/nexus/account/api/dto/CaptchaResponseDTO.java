/*
 * Wraps one captcha under a data element so it can be marshalled or unmarshalled as a standalone
 * captchaResponse document.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API CaptchaResponseDTO object.
 */
@XmlRootElement(name = "captchaResponse", namespace = "")
@XmlType(name = "captchaResponseDTO", namespace = "")
public class CaptchaResponseDTO
    implements Serializable
{
  private CaptchaDTO _data;

  public CaptchaResponseDTO() {
  }

  /**
   * Returns the held object itself; a null value leaves the data element out of the output.
   */
  @XmlElement(name = "data", namespace = "")
  public CaptchaDTO getData() {
    return _data;
  }

  public void setData(CaptchaDTO data) {
    this._data = data;
  }
}
