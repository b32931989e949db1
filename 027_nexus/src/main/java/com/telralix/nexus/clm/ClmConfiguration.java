/*
 * Holds the settings for reaching the server: URL, trust-store flag, authentication type,
 * username, a password secret id, timeout, extra client properties and three flags. The map
 * constructor reads them from a capability's string properties, and asMap writes them back under
 * the same keys the constructor reads. The with-methods change fields in place and return this for
 * chaining. The password is kept only as a secret id and is decrypted on each getPassword call
 * through decryptSecret, using the secrets store and service given to the three-argument
 * constructor; the other constructors leave both null.
 */
package com.telralix.nexus.clm;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.telralix.nexus.clm.validator.ClmAuthentication;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.hibernate.validator.constraints.URL;
import org.sonatype.nexus.capability.CapabilityConfigurationSupport;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.crypto.secrets.SecretsStore;

/**
 * CLM configuration.
 */

@ClmAuthentication
public class ClmConfiguration
    extends CapabilityConfigurationSupport
{
  public static final String AUTHENTICATION_TYPE = "authenticationType";

  public static final String USERNAME = "username";

  public static final String PASSWORD = "password";

  public static final String URL = "url";

  public static final String TIMEOUT = "timeout";

  public static final String PROPERTIES = "properties";

  public static final String USE_TRUST_STORE = "useTrustStore";

  public static final String SHOW_LINK = "showLink";

  /**
   * Platform line separator placed after each entry by getPropertiesAsString; Properties.load
   * accepts \n, \r and \r\n, so the text parses back on any platform.
   */
  private static final String LINE_SEP = System.getProperty("line.separator");

  public static final String HAS_FIREWALL = "hasFirewall";

  public static final String FAIL_OPEN_MODE_ENABLED = "failOpenModeEnabled";

  /**
   * Bean validation requires a non-blank, well-formed URL; the map constructor itself only rejects
   * a missing value.
   */
  @NotBlank
  @URL
  private String url;

  private boolean useTrustStore;

  @Min(0)
  private Integer timeout;

  private Properties properties;

  private String username;

  /**
   * Holds whatever string is stored under the password key; it is handed to decryptSecret on each
   * read and is never decrypted at construction.
   */
  private String passwordSecretId;

  /**
   * Null when built through the no-argument or one-argument constructor.
   */
  private final SecretsService secretsService;

  private final SecretsStore secretsStore;

  private ClmAuthenticationType authenticationType;

  private boolean showLink;

  public boolean hasFirewall;

  private boolean failOpenModeEnabled;

  public ClmConfiguration()
  {
    this.secretsService = null;
    this.secretsStore = null;
  }

  public ClmConfiguration(final Map<String, String> properties) {
    this(properties, null, null);
  }

  /**
   * A missing url fails at once with NullPointerException. A missing or unknown authentication
   * type falls back to USER. The password key is ignored unless the username is non-blank, so a
   * map holding only a password yields a null secret id. A non-numeric timeout throws
   * NumberFormatException, and a missing properties string gives an empty Properties. showLink
   * defaults to true and the other flags to false.
   */
  public ClmConfiguration(final Map<String, String> properties, final SecretsService secretsService, final SecretsStore secretsStore) {
    checkNotNull(properties);
    this.url = checkNotNull(properties.get(URL));
    this.useTrustStore = parseBoolean(properties.get(USE_TRUST_STORE), false);
    this.authenticationType =
        ClmAuthenticationType.valueOf(properties.get(AUTHENTICATION_TYPE), ClmAuthenticationType.USER);
    this.username = properties.get(USERNAME);
    this.passwordSecretId = isNotBlank(username) ? properties.get(PASSWORD) : null;
    this.timeout = parseTimeout(properties.get(TIMEOUT));
    this.properties = parseProperties(properties.get(PROPERTIES));
    this.showLink = parseBoolean(properties.get(SHOW_LINK), true);
    this.hasFirewall = parseBoolean(properties.get(HAS_FIREWALL), false);
    this.failOpenModeEnabled = parseBoolean(properties.get(FAIL_OPEN_MODE_ENABLED), false);
    this.secretsService = secretsService;
    this.secretsStore = secretsStore;
  }

  public String getUrl() {
    return url;
  }

  public boolean getUseTrustStore() {
    return useTrustStore;
  }

  public ClmAuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public String getUsername() {
    return username;
  }

  /**
   * Decrypts on every call rather than caching the result; the connector calls this each time it
   * builds client settings.
   */
  public String getPassword() {
    return decryptSecret(passwordSecretId, secretsStore, secretsService);
  }

  public Integer getTimeout() {
    return timeout;
  }

  public boolean getShowLink() {
    return showLink;
  }

  public boolean hasFirewall() { return hasFirewall; }

  public boolean isFailOpenModeEnabled() { return failOpenModeEnabled; }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Returns "" only when properties is null, which can happen through withProperties. Entries come
   * out in hash order, one "key=value" per line, escaped so that parseProperties reads them back.
   */
  public String getPropertiesAsString() {
    if (properties == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Object, Object> me : properties.entrySet()) {
      sb.append(Joiner.on("=").join(escapeProperty(me.getKey(), true), escapeProperty(me.getValue(), false)));
      sb.append(LINE_SEP);
    }
    return sb.toString();
  }

  /**
   * Escapes text so that Properties.load returns it unchanged. Backslash and control characters
   * become two-character escapes. In keys every space and every '=', ':', '#' and '!' is escaped,
   * because an unescaped space, '=' or ':' would end the key and a leading '#' or '!' would make
   * the line a comment. In values only a leading space is escaped, since load drops spaces after
   * the separator. For example, key "a b" with value " x=y" is written as a\ b=\ x=y.
   */
  private static String escapeProperty(final Object value, final boolean isKey) {
    String s = String.valueOf(value);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        case '\f': out.append("\\f"); break;
        case ' ': out.append(isKey || i == 0 ? "\\ " : " "); break;
        case '=': case ':': case '#': case '!': out.append(isKey ? "\\" : "").append(c); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  public ClmConfiguration withAuthenticationType(final ClmAuthenticationType authenticationType) {
    this.authenticationType = checkNotNull(authenticationType);
    return this;
  }

  public ClmConfiguration withUsername(final String username) {
    this.username = username;
    return this;
  }

  /**
   * Stores its argument as is in the field that getPassword passes to decryptSecret; asMap writes
   * it under the password key.
   */
  public ClmConfiguration withPassword(final String password) {
    this.passwordSecretId = password;
    return this;
  }

  public ClmConfiguration withUrl(final String url) {
    this.url = url;
    return this;
  }

  public ClmConfiguration withUseTrustStore(final boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
    return this;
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

  /**
   * Parses the text with Properties.load, so null gives an empty Properties; the Properties
   * overload above can instead store null.
   */
  public ClmConfiguration withProperties(final String properties) {
    return withProperties(parseProperties(properties));
  }

  public ClmConfiguration withShowLink(final boolean showLink) {
    this.showLink = showLink;
    return this;
  }

  public ClmConfiguration withHasFirewall(final boolean hasFirewall) {
    this.hasFirewall = hasFirewall;
    return this;
  }

  public ClmConfiguration withFailOpenModeEnabled(final boolean failOpenModeEnabled) {
    this.failOpenModeEnabled = failOpenModeEnabled;
    return this;
  }

  /**
   * Builds the map the constructor reads. Null url, authentication type, timeout, properties,
   * username and secret id are left out, so a map without url makes the map constructor throw. The
   * trust-store flag and the three other flags are always written as "true" or "false". The
   * password key carries the secret id, not a decrypted password.
   */
  public Map<String, String> asMap() {
    HashMap<String, String> props = Maps.newHashMap();
    if (url != null) {
      props.put(URL, url);
    }
    props.put(USE_TRUST_STORE, String.valueOf(useTrustStore));
    if (authenticationType != null) {
      props.put(AUTHENTICATION_TYPE, authenticationType.name());
    }
    if (timeout != null) {
      props.put(TIMEOUT, timeout.toString());
    }
    if (properties != null) {
      props.put(PROPERTIES, getPropertiesAsString());
    }
    if (username != null) {
      props.put(USERNAME, username);
    }
    if (passwordSecretId != null) {
      props.put(PASSWORD, passwordSecretId);
    }
    props.put(SHOW_LINK, String.valueOf(showLink));
    props.put(HAS_FIREWALL, String.valueOf(hasFirewall));
    props.put(FAIL_OPEN_MODE_ENABLED, String.valueOf(failOpenModeEnabled));
    return props;
  }

  /**
   * Null stays null, "30" gives 30, and text that is not a decimal integer throws
   * NumberFormatException; negative values pass through unchanged.
   */
  private Integer parseTimeout(final String value) {
    Integer mappedTimeout = null;
    if (value != null) {
      mappedTimeout = Integer.valueOf(value);
    }
    return mappedTimeout;
  }

  /**
   * Properties.load declares IOException even when it reads from a StringReader, so the exception
   * is wrapped as unchecked.
   */
  private Properties parseProperties(final String value) {
    Properties mappedValue = new Properties();

    if (value != null) {
      try {
        mappedValue.load(new StringReader(value));
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    return mappedValue;
  }

  @Override
  public String toString() {
    // Leaves out the password secret id; the username appears only for USER authentication.
    return getClass().getSimpleName() + "{" +
        "url=" + url +
        ", useTrustStore=" + useTrustStore +
        ", authenticationType=" + (authenticationType != null ? authenticationType.name() : "not-set") +
        (ClmAuthenticationType.USER == authenticationType ? ", username=" + username : "") +
        ", timeout=" + timeout +
        ", properties=" + properties +
        ", showLink=" + showLink +
        ", failOpenModeEnabled=" + failOpenModeEnabled +
        ", hasFirewall=" + hasFirewall +
        "}";
  }

  /**
   * Compares the stored secret id, not the decrypted password, and ignores the secrets service and
   * store, so copies built with different secret backends can be equal. getHasFirewall in the
   * connector uses this to decide whether the configuration changed.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClmConfiguration that = (ClmConfiguration) o;
    return useTrustStore == that.useTrustStore
        && showLink == that.showLink
        && hasFirewall == that.hasFirewall
        && failOpenModeEnabled == that.failOpenModeEnabled
        && Objects.equals(url, that.url)
        && Objects.equals(timeout, that.timeout)
        && Objects.equals(properties, that.properties)
        && Objects.equals(username, that.username)
        && Objects.equals(passwordSecretId, that.passwordSecretId)
        && authenticationType == that.authenticationType;
  }

  @Override
  public int hashCode() {
    // Uses the same ten fields as equals, so equal objects hash alike.
    return Objects.hash(url, useTrustStore, timeout, properties, username, passwordSecretId, authenticationType,
                        showLink, hasFirewall, failOpenModeEnabled);
  }
}
