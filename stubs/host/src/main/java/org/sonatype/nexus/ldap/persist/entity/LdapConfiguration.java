/*
 * Stand-in for the host's LDAP configuration model: one LDAP server, its connection and mapping, and its place
 * in the order the servers are asked in.
 */
package org.sonatype.nexus.ldap.persist.entity;

public class LdapConfiguration
{
  private String id;

  private String name;

  private int order;

  private Connection connection;

  private Mapping mapping;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(final int order) {
    this.order = order;
  }

  public Connection getConnection() {
    return connection;
  }

  public void setConnection(final Connection connection) {
    this.connection = connection;
  }

  public Mapping getMapping() {
    return mapping;
  }

  public void setMapping(final Mapping mapping) {
    this.mapping = mapping;
  }
}
