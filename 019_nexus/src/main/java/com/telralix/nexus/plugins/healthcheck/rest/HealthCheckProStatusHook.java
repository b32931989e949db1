/*
 * Adds a link to the repository's detail page to its health-check status, but only when the report
 * properties set "details" to true.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusDTO;

import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.Repository;

@Named("HealthCheckPro")
@Singleton
public class HealthCheckProStatusHook
    implements HealthCheckStatusHook
{
  @Override
  public void updateStatus(final RepositoryHealthCheckStatusDTO statusDto,
                           final RestUrlBuilder urlBuilder,
                           final Repository repository,
                           final Properties reportProperties)
  {
    // show link to detail page if details is set in RHC properties
    if (reportProperties != null && Boolean.parseBoolean(reportProperties.getProperty("details"))) {
      // Fills the detail resource's URI template with the repository id and the path
      // "details.html".
      String url = urlBuilder.buildUrl(HealthCheckDetailResource.URI, repository.getId(), "details.html");
      statusDto.setHealthCheckDetailUrl(url);
    }
  }
}
