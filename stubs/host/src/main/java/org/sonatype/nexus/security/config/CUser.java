/*
 * Stand-in for the host's security model: a user of the default realm; the password is a hash made by the
 * password service.
 */
package org.sonatype.nexus.security.config;

public class CUser
{
  public static final String STATUS_ACTIVE = "active";

  private String id;

  private String firstName;

  private String lastName;

  private String email;

  private String status;

  private String password;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(final String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(final String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(final String email) {
    this.email = email;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(final String status) {
    this.status = status;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }
}
