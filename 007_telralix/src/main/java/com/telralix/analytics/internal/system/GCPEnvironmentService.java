/*
 * Detects whether the process runs on a Google Cloud VM by sending a GET with the header
 * Metadata-Flavor: Google to the metadata server. It then checks whether the reply echoes that
 * same header. The answer from any completed request is cached in a field and returned on later
 * calls without another request. An I/O failure returns false without caching, so the next call
 * probes again.
 */
package com.telralix.analytics.internal.system;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class GCPEnvironmentService extends ComponentSupport
{
  private static final String METADATA_SERVICE_URL = "http://metadata.google.internal/computeMetadata/v1/";

  private static final String METADATA_HEADER = "Metadata-Flavor";

  private static final String METADATA_HEADER_VALUE = "Google";

  private final HttpClientManager httpClientManager;

  /**
   * Null means not yet determined; it is set only once a response arrives.
   */
  private Boolean isGCPVM;

  @Autowired
  public GCPEnvironmentService(final HttpClientManager httpClientManager) {
    this.httpClientManager = checkNotNull(httpClientManager);
  }

  public boolean isGCPVM() {
    if (isGCPVM != null) {
      return isGCPVM;
    }

    log.debug("Attempting to query the GCP metadata service at {}", METADATA_SERVICE_URL);

    // Both the client and the response are closed by try-with-resources whatever the outcome.
    try (CloseableHttpClient client = httpClientManager.create()) {
      HttpGet getMetadata = new HttpGet(METADATA_SERVICE_URL);
      getMetadata.addHeader(METADATA_HEADER, METADATA_HEADER_VALUE);

      try (CloseableHttpResponse response = client.execute(getMetadata)) {
        // Set to false as soon as any response arrives, so a reply without the header is cached as
        // negative whatever its status code.
        isGCPVM = false;

        Header[] allHeaders = response.getAllHeaders();
        if (allHeaders != null) {
          // Name and value must both match exactly, including case. For example, metadata-flavor:
          // Google or Metadata-Flavor: google does not count. The status code is never consulted.
          Optional<Header> metadataHeader = Arrays.stream(response.getAllHeaders()).filter(
              (header) -> header.getName().equals(METADATA_HEADER)
                  && header.getValue().equals(METADATA_HEADER_VALUE)).
              findFirst();
          if (metadataHeader.isPresent()) {
            isGCPVM = true;
          }
        }
      }
    }
    catch (IOException e) {
      log.debug("Failed to query the GCP metadata metadata service, not running in a GCP VM", e);
      return false;
    }

    return isGCPVM;
  }
}
