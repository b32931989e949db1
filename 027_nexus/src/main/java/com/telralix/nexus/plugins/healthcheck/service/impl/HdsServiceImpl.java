/*
 * Sends health check requests to the remote analysis server through Apache HttpClient and turns
 * the JSON replies into DTOs. Each public request method builds its URL through UrlService, mostly
 * keyed by this deployment's id, then calls one of the doGet, doPut, doPost or doDelete helpers.
 * All of them go through execute, which adds the license header and an optional trust store flag,
 * and the response is wrapped in HttpResultImpl. The caller owns the returned HttpResult and must
 * close it; the convert methods read its stream. One shared HttpClient is created lazily and
 * dropped when the HTTP client configuration changes.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.rhc.RepoHealthCheckComponentDetails;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.ArtifactInfo;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.MostPopularVersion;
import com.telralix.nexus.plugins.healthcheck.service.HdsService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;

import jakarta.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.config.HttpClientConfigurationChangedEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link HdsService}.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(
    cloud = true,
    community = true,
    pro = true
)
public class HdsServiceImpl
    extends ComponentSupport
    implements HdsService, EventAware {

    /**
     * Header that carries the license id; execute sets it on every request.
     */
    private static final String LICENSE_FINGERPRINT_HEADER = "X-CLM-Token";

    private final RepositoryHealthCheckConfigurationService configService;

    private final UrlService urlService;

    private final DeploymentAccess deploymentAccess;

    private final HttpClientManager httpClientManager;

    /**
     * A Provider, so the license is looked up on each execute and the current license id is sent.
     */
    private final Provider<LicenseService> licenseService;

    /**
     * Shared by all converters; the constructor sets it to ignore unknown JSON fields.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Created lazily and guarded by this object's monitor; null means the next request builds a
     * new client.
     */
    private HttpClient httpClient;

    @Autowired
    public HdsServiceImpl(final RepositoryHealthCheckConfigurationService configService,
                          final UrlService urlService,
                          final DeploymentAccess deploymentAccess,
                          final HttpClientManager httpClientManager,
                          final Provider<LicenseService> licenseService) {
        this.configService = Preconditions.checkNotNull(configService);
        this.urlService = Preconditions.checkNotNull(urlService);
        this.deploymentAccess = Preconditions.checkNotNull(deploymentAccess);
        this.httpClientManager = Preconditions.checkNotNull(httpClientManager);
        this.licenseService = Preconditions.checkNotNull(licenseService);
        // Without this, any reply field missing from the DTOs would make readValue throw.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public HttpResult uploadScan(final String repositoryName, final File scanFile) throws IOException {
        final String url = urlService.getScanUrl(deploymentAccess.getId(), repositoryName);
        // The same scan URL serves upload (PUT), delta fetch (GET) and disable (DELETE); only the
        // HTTP method tells them apart.
        return doPut(url, scanFile);
    }

    @Override
    public HttpResult getNextRunDeltas(final String repositoryName) throws IOException {
        final String url = urlService.getScanUrl(deploymentAccess.getId(), repositoryName);
        return doGet(url);
    }

    @Override
    public HttpResult getHealthCheckBundle(final String repositoryName) throws IOException {
        final String url = urlService.getReportUrl(deploymentAccess.getId(), repositoryName);
        return doGet(url);
    }

    @Override
    public void disableScan(final String repositoryName) throws IOException {
        final String url = urlService.getScanUrl(deploymentAccess.getId(), repositoryName);
        // The body is not needed, so the result is closed at once to release the stream; its
        // status is not inspected here.
        doDelete(url).close();
    }

    @Override
    public HttpResult getComponentDetails(final String hash, final ComponentIdentifier componentIdentifier) throws IOException {
        String componentDetailsUrl = urlService.getComponentDetailsUrl(deploymentAccess.getId(), hash, componentIdentifier);
        return doGet(componentDetailsUrl);
    }

    @Override
    public RepoHealthCheckComponentDetails convertComponentDetails(final HttpResult result) throws IOException {
        // Reads the body without checking isSuccess; a body that does not parse as the DTO makes
        // Jackson throw, and its exception is an IOException.
        return mapper.readValue(result.getInputStream(), RepoHealthCheckComponentDetails.class);
    }

    @Override
    public HttpResult getMostPopularVersions(final List<ComponentIdentifier> componentIdentifiers) throws IOException {
        String url = urlService.getMostPopularVersionsUrl(deploymentAccess.getId());
        // The identifier list is serialized as a JSON array and sent as the request body.
        return doPost(url, mapper.writeValueAsString(componentIdentifiers), ContentType.APPLICATION_JSON);
    }

    @Override
    public List<MostPopularVersion> convertMostPopularVersions(final HttpResult result) throws IOException {
        // A non-2xx reply gives an empty list instead of an exception; the stream is still the
        // caller's to close.
        if (result.isSuccess()) {
            return mapper.readValue(result.getInputStream(), new TypeReference<List<MostPopularVersion>>() { });
        }
        return Collections.emptyList();
    }

    @Override
    public HttpResult getByComponentIdentifiers(final List<ComponentIdentifier> componentIdentifiers,
                                                final boolean allowTransitivePolicyInfo) throws IOException {
        String url = urlService.getByComponentIdentifiersUrl(deploymentAccess.getId(), allowTransitivePolicyInfo);
        return doPost(url, mapper.writeValueAsString(componentIdentifiers), ContentType.APPLICATION_JSON);
    }

    @Override
    public List<ArtifactInfo> convertArtifactInfos(final HttpResult result) throws IOException {
        if (result.isSuccess()) {
            List<ArtifactInfo> artifactInfos = mapper.readValue(result.getInputStream(), new TypeReference<List<ArtifactInfo>>() { });
            if (artifactInfos != null) {
                // One timestamp serves the whole batch, so every age is measured against the same
                // instant. Example: a createTime 1000 ms before now gives an age of 1000, and a
                // createTime in the future is clamped to 0 by Math.max.
                long now = System.currentTimeMillis();
                for (ArtifactInfo artifactInfo : artifactInfos) {
                    if (artifactInfo.getCreateTime() != null) {
                        artifactInfo.setAge(Math.max(0L, now - artifactInfo.getCreateTime()));
                    }
                    // This runs even when createTime is null, and a null category gives a null
                    // threat level.
                    artifactInfo.setLicenseThreatLevel(mapLicenseThreat(artifactInfo.getLicenseCategoryId()));
                }
                return artifactInfos;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Maps a license category to a numeric threat level, ignoring case: COPYLEFT 4, WEAKCOPYLEFT
     * 2, LIBERAL 1, null stays null, and any other text, for example "UNKNOWN", gives 3.
     */
    private Integer mapLicenseThreat(final String licenseThreat) {
        if (licenseThreat == null) {
            return null;
        }
        if ("COPYLEFT".equalsIgnoreCase(licenseThreat)) {
            return 4;
        }
        if ("WEAKCOPYLEFT".equalsIgnoreCase(licenseThreat)) {
            return 2;
        }
        if ("LIBERAL".equalsIgnoreCase(licenseThreat)) {
            return 1;
        }
        return 3;
    }

    @Override
    public HttpResult getMaliciousContent() throws IOException {
        String url = urlService.getMaliciousContentUrl(deploymentAccess.getId());
        return doGet(url);
    }

    @Override
    public Map<String, Long> convertMaliciousContent(final HttpResult result) throws IOException {
        // Expects a JSON object whose values are whole numbers; for example {"x":5} becomes a map
        // with the value 5L. The status is not checked first.
        return mapper.readValue(result.getInputStream(), new TypeReference<Map<String, Long>>() { });
    }

    @Override
    public HttpResult getEnabledRegistries() throws IOException {
        final String url = urlService.getEnabledRegistriesUrl();
        // Unlike the other calls, this URL is built without the deployment id.
        return doGet(url);
    }

    @Override
    public Map<String, List<String>> convertEnabledRegistries(final HttpResult result) throws IOException {
        return mapper.readValue(result.getInputStream(), new TypeReference<Map<String, List<String>>>() {});
    }

    /**
     * The four helpers share one pattern: build the request, run execute, log the status line and
     * wrap the response. No status check is made here, so callers decide by isSuccess.
     */
    private HttpResult doGet(final String url) throws IOException {
        log.debug("Calling into server ({}) with GET", url);

        final HttpGet method = new HttpGet(url);

        final HttpResponse response = execute(method);
        log.debug("Server responded with status {}", response.getStatusLine());
        return new HttpResultImpl(response);
    }

    private HttpResult doPut(final String url, final File body) throws IOException {
        log.debug("Calling into server ({}) with PUT", url);

        final HttpPut method = new HttpPut(url);
        // The cast selects the ContentType overload; a null type leaves the file entity without a
        // Content-Type header.
        method.setEntity(new FileEntity(body, (ContentType) null));

        final HttpResponse response = execute(method);
        log.debug("Server responded with status {}", response.getStatusLine());
        return new HttpResultImpl(response);
    }

    private HttpResult doPost(final String url, final String body, ContentType contentType) throws IOException {
        log.debug("Calling into server ({}) with POST", url);

        final HttpPost method = new HttpPost(url);
        // StringEntity encodes the body with the charset of the given content type, which is UTF-8
        // for APPLICATION_JSON.
        method.setEntity(new StringEntity(body, contentType));

        final HttpResponse response = execute(method);
        log.debug("Server responded with status {}", response.getStatusLine());
        return new HttpResultImpl(response);
    }

    private HttpResult doDelete(final String url) throws IOException {
        log.debug("Calling into server ({}) with DELETE", url);

        final HttpDelete method = new HttpDelete(url);

        final HttpResponse response = execute(method);
        log.debug("Server responded with status {}", response.getStatusLine());
        return new HttpResultImpl(response);
    }

    /**
     * Every request passes through here. setHeader replaces any earlier license header, and a new
     * context per call carries the trust store attribute only when the configuration enables it,
     * so the flag never carries over to a later request.
     */
    protected HttpResponse execute(final HttpUriRequest method) throws IOException {
        method.setHeader(LICENSE_FINGERPRINT_HEADER, licenseService.get().getLicenseId());

        BasicHttpContext httpContext = new BasicHttpContext();
        if (configService.getUseTrustStore()) {
            httpContext.setAttribute("nexus.httpclient.ssl.trustStore", Boolean.TRUE);
        }

        return getHttpClient().execute(method, httpContext);
    }

    /**
     * Synchronized together with resetHttpClient, so creating and clearing the client never
     * interleave. The first call after startup or a reset builds a client through the manager, and
     * later calls reuse it.
     */
    protected synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = httpClientManager.create();
        }
        return httpClient;
    }

    @Override
    public synchronized void resetHttpClient() {
        if (httpClient != null) {
            log.debug("Requesting reset of HTTP client");
            // Only the reference is dropped: a request already holding the old client keeps using
            // it, and the next getHttpClient builds one from the current settings.
            httpClient = null;
        }
    }

    /**
     * Delivered through the event bus when the HTTP client settings change, so later requests pick
     * up the new settings.
     */
    @Subscribe
    public void on(final HttpClientConfigurationChangedEvent event) {
        resetHttpClient();
    }
}
