/*
 * Extends the connection settings with a server's position in the order and its user and group
 * mapping. It does this through plain fields, one getter and one setter for each, and no logic.
 * None of the fields added here carries a constraint, so validating an instance checks only the
 * constraints inherited from the connection settings. Every field is a wrapper or a String, so
 * each can be null, and the getters return exactly what was set.
 */
package org.sonatype.nexus.ldap.internal.ui;

/**
 * An LDAP server as the UI shows and sends it: its connection settings, its place in the order and how users
 * and groups are mapped.
 */
public class LdapServerXO
    extends LdapServerConnectionXO
{
  /**
   * A boxed Integer with no range check, so null, duplicates and negatives are all accepted here
   * and any ordering rule must be enforced by whoever reads it.
   */
  private Integer order;

  private String userBaseDn;

  /**
   * A Boolean rather than a boolean, so an unset value reads back as null, not false; callers that
   * unbox it without a null check get a NullPointerException.
   */
  private Boolean userSubtree;

  private String userObjectClass;

  /**
   * Stored as given, with no syntax check, so a malformed filter is only noticed when something
   * uses it.
   */
  private String userLdapFilter;

  private String userIdAttribute;

  private String userRealNameAttribute;

  private String userEmailAddressAttribute;

  /**
   * Like the other attribute names, it is an unvalidated String, and an empty value is stored as
   * is.
   */
  private String userPasswordAttribute;

  /**
   * A Boolean with three states, null, true or false, and nothing here ties the group fields below
   * to it, so they keep their values whatever it is set to.
   */
  private Boolean ldapGroupsAsRoles;

  private String groupBaseDn;

  /**
   * Also a nullable Boolean, with the same unboxing caveat as the user subtree flag.
   */
  private Boolean groupSubtree;

  private String groupObjectClass;

  private String groupIdAttribute;

  private String groupMemberAttribute;

  /**
   * Kept as an opaque String; no format or placeholder is checked here.
   */
  private String groupMemberFormat;

  /**
   * Can be set alongside the group member fields, since nothing here makes them mutually
   * exclusive.
   */
  private String userMemberOfAttribute;

  public Integer getOrder() {
    return order;
  }

  public void setOrder(final Integer order) {
    this.order = order;
  }

  public String getUserBaseDn() {
    return userBaseDn;
  }

  public void setUserBaseDn(final String userBaseDn) {
    this.userBaseDn = userBaseDn;
  }

  public Boolean getUserSubtree() {
    return userSubtree;
  }

  public void setUserSubtree(final Boolean userSubtree) {
    this.userSubtree = userSubtree;
  }

  public String getUserObjectClass() {
    return userObjectClass;
  }

  public void setUserObjectClass(final String userObjectClass) {
    this.userObjectClass = userObjectClass;
  }

  public String getUserLdapFilter() {
    return userLdapFilter;
  }

  public void setUserLdapFilter(final String userLdapFilter) {
    this.userLdapFilter = userLdapFilter;
  }

  public String getUserIdAttribute() {
    return userIdAttribute;
  }

  public void setUserIdAttribute(final String userIdAttribute) {
    this.userIdAttribute = userIdAttribute;
  }

  public String getUserRealNameAttribute() {
    return userRealNameAttribute;
  }

  public void setUserRealNameAttribute(final String userRealNameAttribute) {
    this.userRealNameAttribute = userRealNameAttribute;
  }

  public String getUserEmailAddressAttribute() {
    return userEmailAddressAttribute;
  }

  public void setUserEmailAddressAttribute(final String userEmailAddressAttribute) {
    this.userEmailAddressAttribute = userEmailAddressAttribute;
  }

  public String getUserPasswordAttribute() {
    return userPasswordAttribute;
  }

  public void setUserPasswordAttribute(final String userPasswordAttribute) {
    this.userPasswordAttribute = userPasswordAttribute;
  }

  public Boolean getLdapGroupsAsRoles() {
    return ldapGroupsAsRoles;
  }

  public void setLdapGroupsAsRoles(final Boolean ldapGroupsAsRoles) {
    this.ldapGroupsAsRoles = ldapGroupsAsRoles;
  }

  public String getGroupBaseDn() {
    return groupBaseDn;
  }

  public void setGroupBaseDn(final String groupBaseDn) {
    this.groupBaseDn = groupBaseDn;
  }

  public Boolean getGroupSubtree() {
    return groupSubtree;
  }

  public void setGroupSubtree(final Boolean groupSubtree) {
    this.groupSubtree = groupSubtree;
  }

  public String getGroupObjectClass() {
    return groupObjectClass;
  }

  public void setGroupObjectClass(final String groupObjectClass) {
    this.groupObjectClass = groupObjectClass;
  }

  public String getGroupIdAttribute() {
    return groupIdAttribute;
  }

  public void setGroupIdAttribute(final String groupIdAttribute) {
    this.groupIdAttribute = groupIdAttribute;
  }

  public String getGroupMemberAttribute() {
    return groupMemberAttribute;
  }

  public void setGroupMemberAttribute(final String groupMemberAttribute) {
    this.groupMemberAttribute = groupMemberAttribute;
  }

  public String getGroupMemberFormat() {
    return groupMemberFormat;
  }

  public void setGroupMemberFormat(final String groupMemberFormat) {
    this.groupMemberFormat = groupMemberFormat;
  }

  public String getUserMemberOfAttribute() {
    return userMemberOfAttribute;
  }

  public void setUserMemberOfAttribute(final String userMemberOfAttribute) {
    this.userMemberOfAttribute = userMemberOfAttribute;
  }
}
