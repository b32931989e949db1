/*
 * Supplies browser telemetry: a per-user config with hashed account and visitor ids plus server
 * version data, a cached telemetry script, and GET/POST forwarding to the telemetry service.
 * Downloaded files live in a cache directory under the work directory, shared by getFile and the
 * license-change handler, which deletes them to force a refresh. Every outbound request goes
 * through execute, which adds the license fingerprint header and uses one lazily created HTTP
 * client.
 */
package com.telralix.analytics.internal.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.telralix.analytics.AnalyticsLicenseChecker;
import com.telralix.insight.brain.client.JsonUtils;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.licensing.ext.LicenseChangedEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotFoundException;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class UserTelemetryService
    extends ComponentSupport
{
  private static final String HDS_DEFAULT_URL = "https://telemetry.example";

  /**
   * The base URL can be overridden by a system property, but it and the URLs built from it are
   * fixed when the class loads.
   */
  private static final String HDS_URL = SystemPropertiesHelper.getString("nexus.telemetry.baseurl", HDS_DEFAULT_URL);

  private static final String USER_TELEMETRY_ENDPOINT = "/user-telemetry/v1/";

  private static final String HDS_RESOURCE_PATH = "/rest/environment/stats";

  private static final String SEGMENT_FILE_NAME = "segment";

  private static final String SEGMENT_FILE_URL = HDS_URL + HDS_RESOURCE_PATH;

  private static final String JS_NAME = "/user-telemetry-rm.js";

  private static final String JS_FILE_URL = HDS_URL + JS_NAME;

  private static final String JS_FILE_NAME = "user-telemetry.js";

  private static final String CACHE_DIR = Paths.get("tmp", "nxrm-telemetry-cache").toString();

  public static final String ID = "id";

  public static final String VERSION = "rm_serverVersion";

  public static final String BUILD = "rm_serverBuild";

  public static final String EDITION = "rm_edition";

  private static final HashFunction hash = Hashing.sha256();

  private static final String LICENSE_FINGERPRINT_HEADER = "X-CLM-Token";

  private final ApplicationVersion applicationVersion;

  private final SecuritySystem securitySystem;

  private final ApplicationLicense applicationLicense;

  /**
   * Not final because getHttpClient creates it on first use under the instance lock.
   */
  private CloseableHttpClient httpClient;

  private final HttpClientManager httpClientManager;

  private final File cacheDirectory;

  private final AnalyticsLicenseChecker analyticsLicenseChecker;

  /**
   * Read once at construction. isAnalyticsEnabled also requires the license checker's approval.
   */
  private final boolean analyticsEnabled;

  @Autowired
  public UserTelemetryService(final ApplicationLicense applicationLicense,
                              final ApplicationVersion applicationVersion,
                              final SecuritySystem securitySystem,
                              final HttpClientManager httpClientManager,
                              final ApplicationDirectories applicationDirectories,
                              final AnalyticsLicenseChecker analyticsLicenseChecker)
  {
    this.applicationLicense = applicationLicense;
    this.applicationVersion = applicationVersion;
    this.securitySystem = Preconditions.checkNotNull(securitySystem);
    this.httpClientManager = Preconditions.checkNotNull(httpClientManager);
    this.cacheDirectory = applicationDirectories.getWorkDirectory(CACHE_DIR);
    this.analyticsLicenseChecker = analyticsLicenseChecker;
    this.analyticsEnabled = SystemPropertiesHelper.getBoolean("nexus.analytics.enabled", true);
  }

  /**
   * The segment file may be downloaded here. If that fails, the attributes are empty and the
   * account id falls back to the license-based hash.
   */
  public UserConfig getUserConfig() {
    UserConfig config = new UserConfig();
    CustomerTelemetryProperties segmentInfo = getCustomerTelemetryProperties();
    config.account.put(ID, getTelemetryId(segmentInfo));

    config.account.put(VERSION, applicationVersion.getVersion());
    config.account.put(BUILD, applicationVersion.getBuildRevision());
    config.account.put(EDITION, applicationVersion.getEdition());

    try {
      User user = securitySystem.currentUser();
      // Null and anonymous users get no visitor id, and the empty visitor map is then left out of
      // the JSON.
      if (user != null && !user.getUserId().equals("anonymous")) {
        // The visitor id is a SHA-256 over the account id followed by the user name, so the same
        // user gets different ids under different accounts.
        config.visitor.put(ID, hash.hashUnencodedChars(getTelemetryId(segmentInfo) + user.getName()).toString());
      }
      return config;
    }
    catch (UserNotFoundException ex) {
      log.error("Unable to get current user");
      // Surfaces as a JAX-RS not-found error to the REST caller.
      throw new NotFoundException("Unable to get current user");
    }
  }

  @VisibleForTesting
  String getTelemetryId(CustomerTelemetryProperties segmentInfo) {
    Object id = segmentInfo.segmentAttributes.get("iq_accountId");
    if (id != null && !id.toString().startsWith("UNKNOWN-")) {
      return id.toString();
    }

    String companyName = "";
    if (applicationLicense.getAttributes().containsKey("contactCompany")) {
      companyName = (String) applicationLicense.getAttributes().get("contactCompany");
    }
    return hash.hashString(companyName, StandardCharsets.UTF_8).toString();
  }

  /**
   * Returns empty when analytics are off or unauthorized, or on any download or read failure,
   * which is logged only at debug level.
   */
  public Optional<byte[]> getJs() {
    Optional<byte[]> result = Optional.empty();
    try {
      if (isAnalyticsEnabled()) {
        return Optional.of(getFile(JS_FILE_NAME, JS_FILE_URL));
      }
    }
    catch (Exception e) {
      log.debug("Failed to retrieve {}.", JS_FILE_NAME, e);
    }
    return result;
  }

  private boolean isAnalyticsEnabled() {
    if (Boolean.TRUE.equals(analyticsEnabled) && analyticsLicenseChecker.analyticsSubmissionAuthorized()) {
      return true;
    }
    return false;
  }

  /**
   * Synchronized so concurrent callers never download or write the same cache file at once. A
   * fresh cached copy is returned without a network call.
   */
  synchronized byte[] getFile(final String fileName, final String url) throws IOException {
    File file = new File(cacheDirectory, fileName);

    if (fileNeedsUpdating(file)) {
      try (CloseableHttpResponse response = internalGet(url); InputStream in = response.getEntity().getContent()) {
        int status = response.getStatusLine().getStatusCode();
        // A non-2xx response throws before anything is written, so an old cached copy is neither
        // replaced nor read on this call.
        if (status < 200 || status >= 300) {
          throw new IOException("Unexpected status " + status + " when downloading " + file.getName());
        }
        log.debug("Download {}.", file.getName());
        FileUtils.copyToFile(in, file);
      }
    }

    log.debug("Loaded from cache {}.", file.getName());
    return Files.readAllBytes(file.toPath());
  }

  @VisibleForTesting
  static boolean fileNeedsUpdating(final File file) {
    // A file exactly one day old counts as stale; for example, a file written 25 hours ago is
    // downloaded again.
    return !file.exists() || System.currentTimeMillis() - (file.lastModified()) >= Duration.ofDays(1).toMillis();
  }

  private CloseableHttpResponse internalGet(final String url) throws IOException {
    HttpGet method = new HttpGet(url);
    return execute(method);
  }

  /**
   * The path is appended unescaped after the endpoint prefix. The returned response is open, and
   * the caller must close it.
   */
  public CloseableHttpResponse doGet(String path, HttpServletRequest request) throws IOException, URISyntaxException {
    final List<NameValuePair> params = getParameters(request);
    final HttpGet method = new HttpGet(
        new URIBuilder(HDS_URL + USER_TELEMETRY_ENDPOINT + path).addParameters(params).build());

    return execute(method);
  }

  public CloseableHttpResponse doPost(String path, HttpServletRequest request) throws IOException, URISyntaxException {
    HttpPost method = new HttpPost(
        new URIBuilder(HDS_URL + USER_TELEMETRY_ENDPOINT + path).addParameters(getParameters(request)).build());

    method.setEntity(buildEntity(request));

    return execute(method);
  }

  /**
   * Every outbound request carries the license fingerprint header. The response is not consumed
   * here, so ownership passes to the caller.
   */
  private CloseableHttpResponse execute(final HttpRequestBase method) throws IOException {
    log.debug("sending {}", method.getURI());

    method.setHeader(LICENSE_FINGERPRINT_HEADER, applicationLicense.getFingerprint());
    BasicHttpContext context = new BasicHttpContext();
    CloseableHttpResponse response = getHttpClient().execute(method, context);
    if (log.isDebugEnabled()) {
      // The logged size is -1 when there is no entity or its length is unknown.
      long length = Optional.ofNullable(response.getEntity()).map(HttpEntity::getContentLength).orElse(-1L);
      log.debug("Server responded with status {}: size {}", response.getStatusLine(), length);
    }

    return response;
  }

  private static HttpEntity buildEntity(final HttpServletRequest request) throws IOException {
    // The request stream cannot be repeated, so the buffered entity reads the whole body into
    // memory before sending.
    return new BufferedHttpEntity(new InputStreamEntity(request.getInputStream()));
  }

  private static List<NameValuePair> getParameters(final HttpServletRequest request) {
    // Only the first value of each parameter is forwarded: "?a=1&a=2" becomes a=1.
    return request.getParameterMap().entrySet().stream()
        .map(e -> new BasicNameValuePair(e.getKey(), e.getValue()[0])).collect(Collectors.toList());
  }

  /**
   * Created once and reused for all requests; synchronized so racing callers cannot create two
   * clients.
   */
  protected synchronized CloseableHttpClient getHttpClient() {
    if (httpClient == null) {
      httpClient = httpClientManager.create();
    }
    return httpClient;
  }

  @AllowConcurrentEvents
  @Subscribe
  public void onLicenseChanged(LicenseChangedEvent event) {
    log.debug("Invalidating cache after update of product license");
    invalidate();
  }

  private void invalidate() {
    deleteFileIfExists(JS_FILE_NAME);
    deleteFileIfExists(SEGMENT_FILE_NAME);
  }

  private void deleteFileIfExists(final String fileName) {
    File file = new File(cacheDirectory, fileName);
    if (file.exists()) {
      FileUtils.deleteQuietly(file);
      log.debug("Deleted file {}", fileName);
    }
  }

  /**
   * The default empty map lets getTelemetryId look up attributes without a null check when the
   * segment cannot be parsed.
   */
  @VisibleForTesting
  static class CustomerTelemetryProperties
  {
    public Map<String, Object> segmentAttributes;

    CustomerTelemetryProperties() {
      segmentAttributes = Collections.emptyMap();
    }
  }

  private CustomerTelemetryProperties getCustomerTelemetryProperties() {
    try {
      return JsonUtils.parse(getFile(SEGMENT_FILE_NAME, SEGMENT_FILE_URL),
          CustomerTelemetryProperties.class);
    }
    catch (Exception e) {
      log.debug("Failed to retrieve telemetry segment properties.", e);
      return new CustomerTelemetryProperties();
    }
  }

  public static class UserConfig
  {
    /**
     * Left out of the serialized config when empty, so anonymous users send no visitor object.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, String> visitor = new HashMap<>();

    public Map<String, Object> account = new HashMap<>();
  }
}
