/*
 * Holds one access entry (date, IP address, timestamp) as a JAXB bean; with no root element it is
 * only written nested, as each data item of AccessContentResponseDTO.
 */
package com.telralix.nexus.licensing.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "accessContent", namespace = "")
public class AccessContentDTO
    implements Serializable
{
  private String _date;

  private String _ipAddress;

  /**
   * Primitive, so a missing element leaves 0, not null; nothing here checks it against _date.
   */
  private long _timestamp;

  @XmlElement(name = "date", namespace = "")
  public String getDate() {
    return _date;
  }

  public void setDate(final String date) {
    _date = date;
  }

  @XmlElement(name = "ipAddress", namespace = "")
  public String getIpAddress() {
    return _ipAddress;
  }

  public void setIpAddress(final String ipAddress) {
    _ipAddress = ipAddress;
  }

  @XmlElement(name = "timestamp", namespace = "")
  public long getTimestamp() {
    return _timestamp;
  }

  public void setTimestamp(final long timestamp) {
    _timestamp = timestamp;
  }
}
