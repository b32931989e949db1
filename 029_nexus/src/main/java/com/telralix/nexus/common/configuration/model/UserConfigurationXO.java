/*
 * Moves a security user between the stored CUser and a plain exported form, together with the
 * roles mapped to it. from copies the user's fields, takes its password value unchanged, and adds
 * the role mapping found for the user in the default source. toConfiguration builds a new CUser
 * from this object: it passes an existing hash through and hashes any other password value.
 * Equality and hash cover all seven fields, including the role map.
 */
package com.telralix.nexus.common.configuration.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.shiro.authc.credential.PasswordService;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.config.CUser;
import org.sonatype.nexus.security.config.CUserRoleMapping;
import org.sonatype.nexus.security.config.SecurityConfiguration;

/**
 * Model for {@link CUser} with its roles per user source. The password travels as the stored hash.
 */
public class UserConfigurationXO
{
  /**
   * Prefix of the hashes the password service writes; any other value is taken as a plain password.
   */
  private static final String HASH_PREFIX = "$shiro1$";

  private String id;

  private String firstName;

  private String lastName;

  private String email;

  private String status;

  /**
   * Despite the name, this may hold either a stored hash or a plain password; toConfiguration
   * tells the two apart by HASH_PREFIX.
   */
  private String encryptedPassword;

  /**
   * Keyed by user source, with each value the set of role ids in that source. from fills at most
   * one entry, for the default source.
   */
  private Map<String, Set<String>> sourceRoleMap = new HashMap<>();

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

  public String getEncryptedPassword() {
    return encryptedPassword;
  }

  public void setEncryptedPassword(final String encryptedPassword) {
    this.encryptedPassword = encryptedPassword;
  }

  public Map<String, Set<String>> getSourceRoleMap() {
    return sourceRoleMap;
  }

  public void setSourceRoleMap(final Map<String, Set<String>> sourceRoleMap) {
    this.sourceRoleMap = sourceRoleMap;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final UserConfigurationXO that = (UserConfigurationXO) o;
    return Objects.equals(getId(), that.getId()) &&
        Objects.equals(getFirstName(), that.getFirstName()) &&
        Objects.equals(getLastName(), that.getLastName()) &&
        Objects.equals(getEmail(), that.getEmail()) &&
        Objects.equals(getStatus(), that.getStatus()) &&
        Objects.equals(getEncryptedPassword(), that.getEncryptedPassword()) &&
        Objects.equals(getSourceRoleMap(), that.getSourceRoleMap());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), getFirstName(), getLastName(), getEmail(), getStatus(), getEncryptedPassword(),
        getSourceRoleMap());
  }

  /**
   * A hashed password is kept as it is; a plain one is hashed with the password service.
   */
  public CUser toConfiguration(final PasswordService passwordService, final SecretsService secretsService) {
    CUser user = new CUser();
    user.setId(getId());
    user.setFirstName(getFirstName());
    user.setLastName(getLastName());
    user.setEmail(getEmail());
    user.setStatus(getStatus());
    // Requires a non-null password. A value starting with HASH_PREFIX, such as a hash exported by
    // from, is kept as it is, so it is not hashed a second time. Any other value, such as a typed
    // plain password, goes through passwordService.encryptPassword.
    user.setPassword(getEncryptedPassword().startsWith(HASH_PREFIX)
        ? getEncryptedPassword()
        : passwordService.encryptPassword(getEncryptedPassword()));
    return user;
  }

  public static UserConfigurationXO from(final CUser user, final SecurityConfiguration securityConfiguration) {
    UserConfigurationXO xo = new UserConfigurationXO();
    xo.setId(user.getId());
    xo.setFirstName(user.getFirstName());
    xo.setLastName(user.getLastName());
    xo.setEmail(user.getEmail());
    xo.setStatus(user.getStatus());
    xo.setEncryptedPassword(user.getPassword());
    // Only the mapping of this user id in SecurityConfiguration.DEFAULT_SOURCE is looked up. When
    // there is none, the role map stays empty rather than null.
    CUserRoleMapping mapping =
        securityConfiguration.getUserRoleMapping(user.getId(), SecurityConfiguration.DEFAULT_SOURCE);
    if (mapping != null) {
      // The key is the source that the mapping reports. The roles are copied into a new HashSet,
      // so this object does not share the configuration's collection.
      xo.getSourceRoleMap().put(mapping.getSource(), new HashSet<>(mapping.getRoles()));
    }
    return xo;
  }
}
