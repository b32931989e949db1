/*
 * API model for the IQ connection settings, marked deprecated. Plain getters and setters carry the
 * firewall connection fields, and Swagger annotations document each one. The Bean Validation
 * constraints on the fields, plus the class-level ClmAuthentication constraint, take effect when a
 * validator processes an instance. toString builds a one-line summary that masks the password.
 */
package com.telralix.nexus.clm.api;

import com.telralix.nexus.clm.validator.ClmAuthentication;

import io.swagger.annotations.ApiModelProperty;

import java.util.StringJoiner;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.sonatype.nexus.validation.constraint.UrlString;

@ClmAuthentication
@Deprecated
public class IqConnectionXo
{

  @ApiModelProperty(value = "Whether to use Sonatype Repository Firewall")
  private boolean enabled;

  @ApiModelProperty(value = "Show Sonatype Repository Firewall link in Browse menu when server is enabled")
  private boolean showLink;

  @ApiModelProperty(value = "The address of your Sonatype Repository Firewall")
  @NotEmpty
  @UrlString
  private String url;

  /**
   * allowableValues only documents USER and PKI; the NotNull constraint rejects a missing value
   * but does not restrict it to those two.
   */
  @ApiModelProperty(value = "Authentication method", allowableValues = "USER,PKI")
  @NotNull
  private String authenticationType;

  @ApiModelProperty(value = "User with access to Sonatype Repository Firewall")
  private String username;

  /**
   * Held as plain text in this object; toString is the one member here that hides it.
   */
  @ApiModelProperty(value = "Credentials for the Sonatype Repository Firewall User")
  private String password;

  @ApiModelProperty(value = "Use certificates stored in the Nexus Repository Manager truststore to connect to Sonatype Repository Firewall")
  private boolean useTrustStoreForUrl;

  /**
   * Boxed so it can be null; Min and Max accept null under Bean Validation rules, so only a
   * present value must lie in 1 to 3600, e.g. 0 or 3601 is rejected.
   */
  @ApiModelProperty(value = "Seconds to wait for activity before stopping and retrying the connection. Leave blank to use the globally defined HTTP timeout.")
  @Min(1)
  @Max(3600)
  private Integer timeoutSeconds;

  @ApiModelProperty(value = "Additional properties to configure for Sonatype Repository Firewall")
  private String properties;

  @ApiModelProperty(value = "Allow by default when quarantine is enabled and the IQ connection fails", example = "false")
  private boolean failOpenModeEnabled;

  /**
   * Leaves every boolean false and every reference null; the object is then filled through its
   * setters.
   */
  public IqConnectionXo() {
  }

  /**
   * Sets every field except username and password, which stay null until their setters are called;
   * the constraint annotations on the parameters are not checked by the constructor body itself.
   */
  public IqConnectionXo(
      final boolean enabled,
      @NotEmpty final String url,
      @NotNull final String authenticationType,
      final boolean useTrustStoreForUrl,
      @Min(1) @Max(3600) final Integer timeoutSeconds,
      final String properties,
      final boolean showLink,
      final boolean failOpenModeEnabled)
  {
    this.enabled = enabled;
    this.showLink = showLink;
    this.url = url;
    this.authenticationType = authenticationType;
    this.useTrustStoreForUrl = useTrustStoreForUrl;
    this.timeoutSeconds = timeoutSeconds;
    this.properties = properties;
    this.failOpenModeEnabled = failOpenModeEnabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isShowLink() {
    return showLink;
  }

  public void setShowLink(final boolean showLink) {
    this.showLink = showLink;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public String getAuthenticationType() {
    return authenticationType;
  }

  public void setAuthenticationType(final String authenticationType) {
    this.authenticationType = authenticationType;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public boolean isUseTrustStoreForUrl() {
    return useTrustStoreForUrl;
  }

  public void setUseTrustStoreForUrl(final boolean useTrustStoreForUrl) {
    this.useTrustStoreForUrl = useTrustStoreForUrl;
  }

  public Integer getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public void setTimeoutSeconds(final Integer timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  public String getProperties() {
    return properties;
  }

  public void setProperties(final String properties) {
    this.properties = properties;
  }
  
  public boolean isFailOpenModeEnabled() {
    return failOpenModeEnabled;
  }
  
  public void setFailOpenModeEnabled(final boolean failOpenModeEnabled) {
    this.failOpenModeEnabled = failOpenModeEnabled;
  }

  @Override
  public String toString() {
    // StringJoiner joins the entries with ", " inside "IqConnectionXo[" and "]". A non-null
    // password prints as '****' and a null one as 'null', so a password of "secret" appears as
    // password='****', while the username is printed as is.
    return (new StringJoiner(", ", IqConnectionXo.class.getSimpleName() + "[", "]"))
        .add("enabled=" + enabled)
        .add("showLink=" + showLink)
        .add("url='" + url + "'")
        .add("authenticationType='" + authenticationType + "'")
        .add("username='" + username + "'")
        .add("password='" + (password == null ? null : "****") + "'")
        .add("useTrustStoreForUrl=" + useTrustStoreForUrl)
        .add("timeoutSeconds=" + timeoutSeconds)
        .add("properties='" + properties + "'")
        .add("failOpenModeEnabled=" + failOpenModeEnabled)
        .toString();
  }
}
