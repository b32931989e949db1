/*
 * A plain bean with no JAXB or XStream annotations that holds a name code, pass code, creation
 * date and a map of principals. Its serialized form depends on whichever mapper handles it. The
 * with methods chain by returning this.
 */
package com.telralix.nexus.usertoken.plugin.rest.model.exportimport;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserTokenRecordXO
{
  /**
   * Maps string keys to lists of strings; the setter stores the given map and the getter returns
   * that same instance, so callers share it.
   */
  private Map<String, List<String>> principalCollection;

  private String nameCode;

  private String passCode;

  /**
   * Kept as a plain Date, with no Adapter1 conversion as in the XML types.
   */
  private Date created;

  public String getNameCode() {
    return nameCode;
  }

  public void setNameCode(String value) {
    this.nameCode = value;
  }

  public String getPassCode() {
    return passCode;
  }

  public void setPassCode(String value) {
    this.passCode = value;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date value) {
    this.created = value;
  }

  public Map<String, List<String>> getPrincipalCollection() {
    return principalCollection;
  }

  public void setPrincipalCollection(Map<String, List<String>> principalCollection) {
    this.principalCollection = principalCollection;
  }

  public UserTokenRecordXO withNameCode(String nameCode) {
    setNameCode(nameCode);
    return this;
  }

  public UserTokenRecordXO withPassCode(String passCode) {
    setPassCode(passCode);
    return this;
  }

  public UserTokenRecordXO withCreated(Date created) {
    setCreated(created);
    return this;
  }

  public UserTokenRecordXO withPrincipalCollection(Map<String, List<String>> principalCollection) {
    setPrincipalCollection(principalCollection);
    return this;
  }
}
