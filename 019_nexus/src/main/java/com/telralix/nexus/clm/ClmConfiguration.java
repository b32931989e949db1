/*
 * Holds the CLM connection settings and converts them to and from the flat string map that a
 * capability stores. The settings are the server URL, authentication type, username, password, a
 * timeout in seconds and extra properties. The map constructor parses each entry, and asMap writes
 * the fields back under the same keys, so the map constructor can rebuild an instance from asMap
 * output. The with* setters return this for chaining, and each String overload parses its argument
 * the same way the map constructor does. Extra properties are written as key=value lines and read
 * back with java.util.Properties.
 */
package com.telralix.nexus.clm;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.telralix.nexus.clm.rest.ClmConfigurationResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * CLM configuration.
 */
public class ClmConfiguration
    extends CapabilityConfigurationSupport
{

  @NonNls
  public static final String USERNAME = "username";

  @NonNls
  public static final String PASSWORD = "password";

  @NonNls
  public static final String URL = "url";

  @NonNls
  public static final String AUTHENTICATION_TYPE = "authenticationType";

  @NonNls
  public static final String TIMEOUT = "timeout";

  @NonNls
  public static final String PROPERTIES = "properties";

  private URL url;

  private ClmAuthenticationType authenticationType;

  /**
   * Timeout in seconds; null means unset, and the connector then uses its own default.
   */
  private Integer timeout;

  /**
   * The map constructor always sets a non-null, possibly empty, object here, while the no-argument
   * constructor leaves it null.
   */
  private Properties properties;

  private String username;

  /**
   * Stored as given; the connector runs it through PasswordHelper.decrypt before use.
   */
  private String password;

  public ClmConfiguration() {
    // empty
  }

  /**
   * Reads each field from the capability map under the key constants above. A url that new URL
   * rejects raises an unchecked exception, and a non-numeric timeout raises a
   * NumberFormatException.
   */
  public ClmConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);

    this.url = parseUrl(properties.get(URL));
    // A missing or unknown type falls back to USER; for example, "pki" in lower case is not a
    // constant name and yields USER.
    this.authenticationType = ClmAuthenticationType.valueOf(properties.get(AUTHENTICATION_TYPE), ClmAuthenticationType.USER);
    this.username = properties.get(USERNAME);
    this.password = properties.get(PASSWORD);
    this.timeout = parseTimeout(properties.get(TIMEOUT));
    // Absent properties give an empty Properties object, not null.
    this.properties = parseProperties(properties.get(PROPERTIES));
  }

  public URL getUrl() {
    return url;
  }

  public ClmAuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Writes one escaped key=value pair per entry, each followed by the resource's line separator,
   * in the table's iteration order. For example, key a with value x, newline, y becomes a=x
   * followed by a backslash, n and y, which Properties.load reads back as the original value.
   */
  public String getPropertiesAsString() {
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      builder.append(Joiner.on("=").join(escape(entry.getKey()), escape(entry.getValue())));
      builder.append(ClmConfigurationResource.LINE_SEP);
    }
    return builder.toString();
  }

  /**
   * Backslashes and line breaks are escaped, as parseProperties would otherwise drop or split on them.
   */
  private static String escape(final Object value) {
    // Backslashes are doubled first; doing it after the other replacements would also double the
    // backslash just added for each line break.
    return String.valueOf(value).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Unlike the other setters, this one rejects a null type with a NullPointerException.
   */
  public ClmConfiguration withAuthenticationType(final ClmAuthenticationType authenticationType) {
    this.authenticationType = Preconditions.checkNotNull(authenticationType);
    return this;
  }

  public ClmConfiguration withUsername(final String username) {
    this.username = username;
    return this;
  }

  public ClmConfiguration withPassword(final String password) {
    this.password = password;
    return this;
  }

  public ClmConfiguration withUrl(final URL url) {
    this.url = url;
    return this;
  }

  public ClmConfiguration withUrl(final String url) {
    return withUrl(parseUrl(url));
  }

  public ClmConfiguration withTimeout(final Integer timeout) {
    this.timeout = timeout;
    return this;
  }

  public ClmConfiguration withTimeout(final String timeout) {
    return withTimeout(parseTimeout(timeout));
  }

  public ClmConfiguration withProperties(final Properties properties) {
    this.properties = properties;
    return this;
  }

  public ClmConfiguration withProperties(final String properties) {
    return withProperties(parseProperties(properties));
  }

  /**
   * Optional fields that are null are left out, so they are absent rather than empty when read
   * back by the map constructor. The authentication type is written whenever it is set.
   */
  public Map<String, String> asMap() {
    HashMap<String, String> props = Maps.newHashMap();

    if (this.url != null) {
      props.put(URL, this.url.toExternalForm());
    }
    if (this.timeout != null) {
      props.put(TIMEOUT, String.valueOf(this.timeout));
    }
    if (this.properties != null) {
      props.put(PROPERTIES, getPropertiesAsString());
    }
    if (this.authenticationType != null) {
      props.put(AUTHENTICATION_TYPE, this.authenticationType.name());
    }
    if (this.username != null) {
      props.put(USERNAME, this.username);
    }
    if (this.password != null) {
      props.put(PASSWORD, this.password);
    }

    return props;
  }

  /**
   * The checked MalformedURLException is rethrown unchecked through Throwables.propagate, so
   * callers need no throws clause.
   */
  protected URL parseUrl(final String value) {
    try {
      return new URL(value);
    }
    catch (MalformedURLException e) {
      throw Throwables.propagate(e);
    }
  }

  private Integer parseTimeout(final String value) {
    if (value!=null) {
      // Integer.valueOf throws NumberFormatException for text such as "15m", and no range check is
      // applied.
      return Integer.valueOf(value);
    }
    else {
      return null;
    }
  }

  private Properties parseProperties(final String value) {
    Properties properties = new Properties();
    if (value != null) {
      try {
        // Reading from an in-memory stream does not fail, so the IOException branch exists to
        // satisfy the checked signature.
        properties.load(new ByteArrayInputStream(value.getBytes()));
      }
      catch (IOException e) {
        throw Throwables.propagate(e);
      }
    }
    return properties;
  }

  @Override
  public String toString() {
    // The password is never printed, and the username appears only when the type is USER.
    return getClass().getSimpleName() + '{' +
        "url=" + this.url +
        ", authenticationType=" + (this.authenticationType == null ? null : this.authenticationType.name()) +
        (ClmAuthenticationType.USER == this.authenticationType ? ", username=" + this.username : "") +
        ", timeout=" + this.timeout +
        ", properties=" + this.properties +
        '}';
  }
}
