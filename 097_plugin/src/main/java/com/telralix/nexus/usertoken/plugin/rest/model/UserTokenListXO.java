/*
 * Wraps one page of UserTokenXO entries together with a continuation token, mapped to XML by JAXB
 * and to JSON by Jackson, with the XML elements ordered items first.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Paged list of user tokens for the REST API.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "userTokenList",
    propOrder = {"items", "continuationToken"}
)
@XmlRootElement(name = "userTokenList")
public class UserTokenListXO {

  // The setter stores the given list reference as is, so later changes to that list show up in
  // this object.
  @XmlElement
  @JsonProperty("items")
  private List<UserTokenXO> items;

  @XmlElement
  @JsonProperty("continuationToken")
  private String continuationToken;

  public List<UserTokenXO> getItems() {
    return items;
  }

  public void setItems(List<UserTokenXO> items) {
    this.items = items;
  }

  // Returns this so calls can be chained, e.g. new
  // UserTokenListXO().withItems(page).withContinuationToken(token).
  public UserTokenListXO withItems(List<UserTokenXO> items) {
    setItems(items);
    return this;
  }

  public String getContinuationToken() {
    return continuationToken;
  }

  public void setContinuationToken(String continuationToken) {
    this.continuationToken = continuationToken;
  }

  public UserTokenListXO withContinuationToken(String continuationToken) {
    setContinuationToken(continuationToken);
    return this;
  }
}
