/*
 * Supplies the base analyzer with the step that sends a finished scan file to the IQ Server and
 * returns the id of the resulting evaluation's scan. The request's application public id picks the
 * evaluation endpoint and its stage goes as a query parameter; the file is posted as
 * application/gzip and the scanId field of the JSON answer is returned. The scan and executor
 * factories are handed to the base class unchanged.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.ahc.internal.ApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ExecutorServiceFactory;
import com.telralix.nexus.ahc.internal.ScanFactory;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.sonatype.nexus.common.app.ManagedLifecycle;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Analyzes components as applications of the IQ Server: their scan is evaluated for the request's application
 * and stage; the answer is the id of the evaluation's scan.
 */
@Named
@Singleton
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class ComponentApplicationAnalyzer
    extends ApplicationAnalyzer<ComponentApplicationAnalysisRequest, String>
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final ClmConnector clmConnector;

  @Inject
  public ComponentApplicationAnalyzer(
      final ScanFactory scanFactory,
      final ExecutorServiceFactory executorServiceFactory,
      final ClmConnector clmConnector)
  {
    super(scanFactory, executorServiceFactory);
    this.clmConnector = checkNotNull(clmConnector);
  }

  @Override
  protected BiFunction<ComponentApplicationAnalysisRequest, File, String> submitter() {
    return (request, scanFile) -> {
      ClmConfiguration configuration = clmConnector.getConfiguration();
      // The configuration is read on each submission, so a server configured later is picked up;
      // with none configured the submission fails with an IllegalStateException.
      checkState(configuration != null, "IQ Server has not been configured");
      try {
        URIBuilder uri = new URIBuilder(configuration.getUrl());
        // Segments are appended to the configured URL's own path, so a server under /iq receives
        // posts at /iq/api/v2/applications/{id}/evaluations.
        List<String> path = new ArrayList<>(uri.getPathSegments());
        path.addAll(List.of("api", "v2", "applications", request.getApplicationPublicId(), "evaluations"));
        HttpPost post = new HttpPost(uri.setPathSegments(path).addParameter("stageId", request.getStageTypeId()).build());
        post.setEntity(new FileEntity(scanFile, ContentType.create("application/gzip")));
        // A new client is built for each submission and closed together with the response.
        try (CloseableHttpClient client = clmConnector.createHttpClientBuilder().build();
             CloseableHttpResponse response = client.execute(post)) {
          // A response without an entity reads as an empty body.
          String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
          int status = response.getStatusLine().getStatusCode();
          // Any status other than 200 fails the submission with an IllegalStateException naming
          // the status and application.
          checkState(status == 200, "IQ Server answered %s to the evaluation of application %s", status,
              request.getApplicationPublicId());
          // A JSON object without a scanId field gives an empty id rather than an error.
          return MAPPER.readTree(body).path("scanId").asText();
        }
      }
      catch (IOException e) {
        // The BiFunction cannot throw checked exceptions, so I/O failures are wrapped unchecked.
        throw new UncheckedIOException(e);
      }
      catch (URISyntaxException e) {
        // A configured URL that cannot be parsed surfaces as an IllegalArgumentException.
        throw new IllegalArgumentException(e);
      }
    };
  }
}
