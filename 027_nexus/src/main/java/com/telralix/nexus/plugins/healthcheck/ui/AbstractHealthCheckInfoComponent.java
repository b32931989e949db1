/*
 * Serves a read request by attaching a HealthCheckXO.Info to every component record it receives,
 * then returning the same records. If no repository is both supported by the task manager and
 * enabled in the configuration, every record gets an Info built with true and no remote request is
 * made. Otherwise, maven2 and nuget records are keyed by component identifier. Two HdsService
 * requests then fill in the most popular versions, followed by age, popularity, alerts and license
 * threat. For each request, a conflict status marks every record capped, and any other failure
 * status or an IOException marks every record as an error. Subclasses decide through includeAlerts
 * whether alerts are requested.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.plugins.healthcheck.service.HdsService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.extdirect.DirectComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * Retrieve the health check data from HDS. It will also handle the configuration check (whether health check feature is
 * enabled or not).
 */
public abstract class AbstractHealthCheckInfoComponent
    extends DirectComponentSupport
{
  private final RepositoryHealthCheckConfigurationService config;

  private final HdsService hdsService;

  private final RepositoryManager repositoryManager;

  private final HealthCheckTaskManager taskManager;

  protected AbstractHealthCheckInfoComponent(
      final RepositoryHealthCheckConfigurationService config,
      final HdsService hdsService,
      final RepositoryManager repositoryManager,
      final HealthCheckTaskManager taskManager)
  {
    this.config = Preconditions.checkNotNull(config);
    this.hdsService = Preconditions.checkNotNull(hdsService);
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.taskManager = Preconditions.checkNotNull(taskManager);
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresAuthentication
  @RequiresPermissions("nexus:healthcheck:read")
  public List<HealthCheckXO> read(final HealthCheckXO[] healthCheckXOs) {
    // Arrays.asList wraps the caller's array in a fixed-size list. The very XO objects passed in
    // are changed and returned.
    return read(Arrays.asList(healthCheckXOs));
  }

  private List<HealthCheckXO> read(final List<HealthCheckXO> healthCheckXOs) {
    // When health check is off, records get Info(true) and are returned at once, without any
    // service call.
    if (!isHealthCheckEnabled()) {
      healthCheckXOs.forEach(it -> it.setHealthCheck(new HealthCheckXO.Info(true)));
      return healthCheckXOs;
    }

    Map<ComponentIdentifier, HealthCheckXO> identifiers = new HashMap<>();
    healthCheckXOs.forEach(xo -> {
      // Every record gets a fresh Info, even formats that are never looked up. The failure
      // branches below depend on this, because they call getHealthCheck on all records.
      xo.setHealthCheck(new HealthCheckXO.Info());
      if ("maven2".equals(xo.getFormat())) {
        // Records with the same coordinates share one map key, so only the last of them receives
        // looked-up values. Two records for g:a:1.0 leave the first with a blank Info.
        identifiers.put(ComponentIdentifier.createMavenCoordinates(xo.getGroup(), xo.getName(), xo.getVersion()), xo);
      }
      else if ("nuget".equals(xo.getFormat())) {
        identifiers.put(ComponentIdentifier.createNugetCoordinates(xo.getName(), xo.getVersion()), xo);
      }
    });
    // With no maven2 or nuget records, both requests are skipped and every record keeps its blank
    // Info.
    if (identifiers.isEmpty()) {
      return healthCheckXOs;
    }

    // Try-with-resources closes the HttpResult on every path. The request is sent the identifier
    // keys copied into a list.
    try (HttpResult httpResult = hdsService.getMostPopularVersions(Lists.newArrayList(identifiers.keySet()))) {
      // it is successful
      if (httpResult.isSuccess()) {
        // Results are matched back to records through the map. An identifier with no matching
        // record is ignored.
        hdsService.convertMostPopularVersions(httpResult).forEach(mpv -> Optional
            .ofNullable(identifiers.get(mpv.componentIdentifier()))
            .map(HealthCheckXO::getHealthCheck)
            .ifPresent(info -> {
              info.setMostPopularVersion(mpv.mostPopularVersion());
              info.setCapped(mpv.capped());
            }));
      }
      // conflict response, set capped to true
      else if (httpResult.getStatusCode() == Response.Status.CONFLICT.getStatusCode()) {
        // Capped is set on every record, including formats that were never sent.
        healthCheckXOs.forEach(it -> it.getHealthCheck().setCapped(true));
      }
      else {
        // log error and set error to true
        log.error("Could not contact Sonatype server, error code {}", httpResult.getStatusCode());
        // A failure status marks every record as an error, not only the records that were looked
        // up.
        healthCheckXOs.forEach(it -> it.getHealthCheck().setError(true));
      }
    }
    catch (IOException e) {
      log.error("Could not contact Sonatype server", e);
      healthCheckXOs.forEach(it -> it.getHealthCheck().setError(true));
    }

    // get the normal request (security alerts, age, popularity)
    try (HttpResult httpResult = hdsService.getByComponentIdentifiers(Lists.newArrayList(identifiers.keySet()),
        includeAlerts())) {
      // it is successful
      if (httpResult.isSuccess()) {
        // The second request always runs, whatever the first one returned. Nothing here clears an
        // error flag set by the first request, so it stays set even when this request succeeds.
        hdsService.convertArtifactInfos(httpResult).forEach(ai -> Optional
            .ofNullable(identifiers.get(ai.getComponentIdentifier()))
            .map(HealthCheckXO::getHealthCheck)
            .ifPresent(info -> {
              info.setAge(ai.getAge());
              info.setPopularity(ai.getPopularity());
              info.setSecurityAlerts(ai.getSecurityAlerts());
              info.setCriticalSecurityAlerts(ai.getCriticalSecurityAlerts());
              info.setSevereSecurityAlerts(ai.getSevereSecurityAlerts());
              info.setModerateSecurityAlerts(ai.getModerateSecurityAlerts());
              info.setLicenseThreat(ai.getLicenseThreatLevel());
              info.setLicenseThreatName(ai.getLicenseThreatName());
              // For matched records, this capped value overwrites the one set by the
              // most-popular-version step.
              info.setCapped(ai.getCapped());
              info.setCappedAlerts(ai.getCappedAlerts());
            }));
      }
      // conflict response, set capped to true
      else if (httpResult.getStatusCode() == Response.Status.CONFLICT.getStatusCode()) {
        // A conflict here marks every record capped, even after a successful first step.
        healthCheckXOs.forEach(it -> it.getHealthCheck().setCapped(true));
      }
      else {
        // log error and set error to true
        log.error("Could not contact Sonatype server, error code {}", httpResult.getStatusCode());
        healthCheckXOs.forEach(it -> it.getHealthCheck().setError(true));
      }
    }
    catch (IOException e) {
      log.error("Could not contact Sonatype server", e);
      healthCheckXOs.forEach(it -> it.getHealthCheck().setError(true));
    }

    // The returned list is the same list that was passed in, now with each record's Info filled.
    return healthCheckXOs;
  }

  private boolean isHealthCheckEnabled() {
    // iterates all repositories and exit as soon as it finds one that is supported and which the health check is
    // enabled
    for (Repository repo : repositoryManager.browse()) {
      // Returns true at the first repository that qualifies. It returns false when no repository
      // qualifies, including when there are no repositories at all.
      if (taskManager.isSupported(repo) && config.isEnabled(repo.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The returned value is passed as the second argument of getByComponentIdentifiers. It does not
   * affect the most-popular-versions request.
   */
  protected abstract boolean includeAlerts();
}
