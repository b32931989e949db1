/*
 * Holds the Crowd connection settings of the capability and converts them between three forms: the
 * string map the capability stores, the Properties handed to the Crowd client, and typed getters.
 * The password is kept as a secret id, and getApplicationPassword decrypts it through the
 * inherited decryptSecret using the secrets store and service from the three-argument constructor.
 * Only getCrowdClientProperties calls it. The with methods change this object in place and return
 * it for chaining.
 */
package com.telralix.nexus.crowd;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.sonatype.nexus.capability.CapabilityConfigurationSupport;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.crypto.secrets.SecretsStore;
import org.sonatype.nexus.validation.constraint.UrlString;

/**
 * Crowd capability configuration.
 */
public class CrowdConfiguration extends CapabilityConfigurationSupport {
    public static final String APPLICATION_NAME = "applicationName";
    public static final String APPLICATION_PASSWORD = "applicationPassword";
    public static final String CROWD_SERVER_URL = "crowdServerUrl";
    public static final String HTTP_TIMEOUT = "httpTimeout";
    public static final String USE_TRUST_STORE = "useTrustStore";

    /**
     * These bean validation constraints apply only when a validator runs on this object; the
     * constructors and with methods accept any value, including null or a negative timeout.
     */
    @NotBlank
    private String applicationName;

    @NotBlank
    private String applicationPasswordSecretId;

    @NotBlank
    @UrlString
    private String crowdServerUrl;

    @Min(0)
    private Integer httpTimeout;

    private boolean useTrustStore;

    /**
     * Null when the object is built by the no-argument or one-map constructor, so only the
     * three-argument constructor gives getApplicationPassword a service and store to decrypt with.
     */
    private final SecretsService secretsService;

    private final SecretsStore secretsStore;

    public CrowdConfiguration() {
        this.secretsService = null;
        this.secretsStore = null;
    }

    public CrowdConfiguration(final Map<String, String> properties) {
        this(properties, null, null);
    }

    public CrowdConfiguration(
        final Map<String, String> properties,
        final SecretsService secretsService,
        final SecretsStore secretsStore) {
        Preconditions.checkNotNull(properties);
        applicationName = properties.get(APPLICATION_NAME);
        applicationPasswordSecretId = properties.get(APPLICATION_PASSWORD);
        crowdServerUrl = properties.get(CROWD_SERVER_URL);
        // Missing keys take the defaults passed here, no timeout (null) and no trust store
        // (false); the name, secret id and URL simply stay null.
        httpTimeout = parseInteger(properties.get(HTTP_TIMEOUT), null);
        useTrustStore = parseBoolean(properties.get(USE_TRUST_STORE), false);

        this.secretsService = secretsService;
        this.secretsStore = secretsStore;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public CrowdConfiguration withApplicationName(final String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public String getApplicationPassword() {
        return decryptSecret(applicationPasswordSecretId, secretsStore, secretsService);
    }

    public CrowdConfiguration withApplicationPassword(final String applicationPassword) {
        this.applicationPasswordSecretId = applicationPassword;
        return this;
    }

    public String getCrowdServerUrl() {
        return crowdServerUrl;
    }

    public CrowdConfiguration withCrowdServerUrl(final String url) {
        this.crowdServerUrl = url;
        return this;
    }

    public Integer getHttpTimeout() {
        return httpTimeout;
    }

    public CrowdConfiguration withHttpTimeout(final Integer httpTimeout) {
        this.httpTimeout = httpTimeout;
        return this;
    }

    public boolean getUseTrustStore() {
        return useTrustStore;
    }

    public CrowdConfiguration withUseTrustStore(final boolean useTrustStore) {
        this.useTrustStore = useTrustStore;
        return this;
    }

    /**
     * Return configuration as map.
     */
    public Map<String, String> asMap() {
        // Round-trips with the map constructor: the keys match the ones it reads, and the stored
        // password entry is the secret id, not decrypted text. The password and timeout keys are
        // left out when null, while name and URL are put even as null values; for example a
        // timeout of 30 becomes "30" and useTrustStore false becomes "false".
        final Map<String, String> map = Maps.newHashMap();
        map.put(APPLICATION_NAME, applicationName);
        if (applicationPasswordSecretId != null) {
            map.put(APPLICATION_PASSWORD, applicationPasswordSecretId);
        }
        map.put(CROWD_SERVER_URL, crowdServerUrl);
        if (httpTimeout != null) {
            map.put(HTTP_TIMEOUT, String.valueOf(httpTimeout));
        }
        map.put(USE_TRUST_STORE, String.valueOf(useTrustStore));
        return map;
    }

    /**
     * Return configuration as Crowd client properties.
     */
    public Properties getCrowdClientProperties() {
        // Properties rejects null values, so a null name or URL, or a decryption that yields null,
        // makes these calls throw NullPointerException. The trust-store flag goes under the plain
        // useTrustStore key, which CrowdClientProperties reads back.
        final Properties props = new Properties();
        props.setProperty("application.name", applicationName);
        props.setProperty("application.password", getApplicationPassword());
        props.setProperty("crowd.server.url", crowdServerUrl);
        if (httpTimeout != null) {
            props.setProperty("http.timeout", String.valueOf(httpTimeout));
        }
        props.setProperty(USE_TRUST_STORE, String.valueOf(useTrustStore));
        return props;
    }

    @Override
    public String toString() {
        // Passes the secret id through Strings2.mask instead of printing it as is, since CrowdImpl
        // logs this object at debug level when building a client.
        return getClass().getSimpleName() + "{" +
            "applicationName=" + applicationName +
            ", applicationPassword=" + Strings2.mask(applicationPasswordSecretId) +
            ", crowdServerUrl=" + crowdServerUrl +
            ", httpTimeout=" + httpTimeout +
            ", useTrustStore=" + useTrustStore +
            '}';
    }
}
