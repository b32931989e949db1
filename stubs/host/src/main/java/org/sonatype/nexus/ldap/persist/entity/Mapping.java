/*
 * Stand-in for the host's LDAP configuration model: how users and groups are found in the directory.
 */
package org.sonatype.nexus.ldap.persist.entity;

public class Mapping
{
  private String emailAddressAttribute;

  private boolean ldapGroupsAsRoles;

  private String groupBaseDn;

  private String groupIdAttribute;

  private String groupMemberAttribute;

  private String groupMemberFormat;

  private String groupObjectClass;

  private String userPasswordAttribute;

  private String userIdAttribute;

  private String userObjectClass;

  private String userBaseDn;

  private String userRealNameAttribute;

  private boolean userSubtree;

  private boolean groupSubtree;

  private String userMemberOfAttribute;

  private String ldapFilter;

  public String getEmailAddressAttribute() {
    return emailAddressAttribute;
  }

  public void setEmailAddressAttribute(final String emailAddressAttribute) {
    this.emailAddressAttribute = emailAddressAttribute;
  }

  public boolean isLdapGroupsAsRoles() {
    return ldapGroupsAsRoles;
  }

  public void setLdapGroupsAsRoles(final boolean ldapGroupsAsRoles) {
    this.ldapGroupsAsRoles = ldapGroupsAsRoles;
  }

  public String getGroupBaseDn() {
    return groupBaseDn;
  }

  public void setGroupBaseDn(final String groupBaseDn) {
    this.groupBaseDn = groupBaseDn;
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

  public String getGroupObjectClass() {
    return groupObjectClass;
  }

  public void setGroupObjectClass(final String groupObjectClass) {
    this.groupObjectClass = groupObjectClass;
  }

  public String getUserPasswordAttribute() {
    return userPasswordAttribute;
  }

  public void setUserPasswordAttribute(final String userPasswordAttribute) {
    this.userPasswordAttribute = userPasswordAttribute;
  }

  public String getUserIdAttribute() {
    return userIdAttribute;
  }

  public void setUserIdAttribute(final String userIdAttribute) {
    this.userIdAttribute = userIdAttribute;
  }

  public String getUserObjectClass() {
    return userObjectClass;
  }

  public void setUserObjectClass(final String userObjectClass) {
    this.userObjectClass = userObjectClass;
  }

  public String getUserBaseDn() {
    return userBaseDn;
  }

  public void setUserBaseDn(final String userBaseDn) {
    this.userBaseDn = userBaseDn;
  }

  public String getUserRealNameAttribute() {
    return userRealNameAttribute;
  }

  public void setUserRealNameAttribute(final String userRealNameAttribute) {
    this.userRealNameAttribute = userRealNameAttribute;
  }

  public boolean isUserSubtree() {
    return userSubtree;
  }

  public void setUserSubtree(final boolean userSubtree) {
    this.userSubtree = userSubtree;
  }

  public boolean isGroupSubtree() {
    return groupSubtree;
  }

  public void setGroupSubtree(final boolean groupSubtree) {
    this.groupSubtree = groupSubtree;
  }

  public String getUserMemberOfAttribute() {
    return userMemberOfAttribute;
  }

  public void setUserMemberOfAttribute(final String userMemberOfAttribute) {
    this.userMemberOfAttribute = userMemberOfAttribute;
  }

  public String getLdapFilter() {
    return ldapFilter;
  }

  public void setLdapFilter(final String ldapFilter) {
    this.ldapFilter = ldapFilter;
  }
}
