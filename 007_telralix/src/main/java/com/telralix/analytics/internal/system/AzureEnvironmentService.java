/*
 * Detects whether the process runs on an Azure virtual machine by sending one GET with the header
 * Metadata: true to the instance metadata endpoint. An HTTP 200 reply counts as yes. The answer
 * from any completed request is stored in a field and returned on later calls without another
 * request. An I/O failure returns false without storing anything, so the next call probes again.
 */
package com.telralix.analytics.internal.system;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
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
public class AzureEnvironmentService extends ComponentSupport
{
  private static final String METADATA_SERVICE_URL = "http://169.254.169.254/metadata/instance/compute?api-version=2020-06-01";

  private static final String METADATA_HEADER = "Metadata";

  private static final String METADATA_HEADER_VALUE = "true";

  private final HttpClientManager httpClientManager;

  /**
   * Null means not yet determined; the boxed type is what lets null stand for that state.
   */
  private Boolean isAzureVM;

  @Autowired
  public AzureEnvironmentService(final HttpClientManager httpClientManager) {
    this.httpClientManager = checkNotNull(httpClientManager);
  }

  public boolean isAzureVM() {
    if (isAzureVM != null) {
      return isAzureVM;
    }

    log.debug("Attempting to query the Azure instance metadata service at {}", METADATA_SERVICE_URL);

    // A fresh client is created for each probe and is closed, together with the response, by
    // try-with-resources.
    try (CloseableHttpClient client = httpClientManager.create()) {
      HttpGet getMetadata = new HttpGet(METADATA_SERVICE_URL);
      getMetadata.addHeader(METADATA_HEADER, METADATA_HEADER_VALUE);

      try (CloseableHttpResponse response = client.execute(getMetadata)) {
        int statusCode = response.getStatusLine().getStatusCode();
        log.debug("Received response with status {} from the Azure instance metadata service.", statusCode);
        if (response.getEntity() != null) {
          // The body is read only to be logged; the answer depends on the status code alone.
          log.trace("With entity {}", EntityUtils.toString(response.getEntity()));
        }
        // Any other status, such as 404 or 500, is cached as false, so later calls never retry.
        isAzureVM = statusCode == 200;
      }
    }
    catch (final IOException e) {
      log.debug("Failed to query the Azure VM instance metadata service, not running in Azure VM", e);
      // This path does not assign the field, unlike a completed request.
      return false;
    }

    return isAzureVM;
  }
}
