/*
 * Serves repository health check status to the UI through Ext.Direct calls and lets users turn
 * checking on for all repositories or for one. The read methods build a status object per
 * repository from the per-repository enabled flag, EULA acceptance, license support for detailed
 * reports, the repository's web server bundle properties and any contributors. The write methods
 * require the EULA to be accepted first, then change the capability or the per-repository
 * configuration and schedule or stop tasks. Building a status can itself write to configuration,
 * because an enabled repository without a task is stored as disabled.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.HealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.internal.capability.HealthCheckCapabilityDescriptor;
import com.telralix.nexus.plugins.healthcheck.rest.RestUrlBuilder;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.validation.constraints.NotEmpty;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.extdirect.DirectComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.validation.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.StreamSupport.stream;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;

@Component
@Scope("singleton")
@DirectAction(action = "healthcheck_Status")
@ConditionalOnEdition(community = true, pro = true, cloud = true)
public class HealthCheckStatusComponent
    extends DirectComponentSupport
{

  /**
   * One URL builder per component, used for the summary link and handed to every contributor.
   */
  private final RestUrlBuilder urlBuilder = new RestUrlBuilder();

  private final RepositoryHealthCheckConfigurationService config;

  private final HealthCheckTaskManager taskManager;

  private final EulaService eula;

  private final LicenseService license;

  private final WebServerManager webManager;

  private final RepositoryManager repositoryManager;

  /**
   * Contributors run in list order after the core fields are set, so a later contributor can
   * overwrite values set earlier.
   */
  private final List<HealthCheckStatusContributor> contributors;

  private final CapabilityRegistry capabilityRegistry;

  @Autowired
  public HealthCheckStatusComponent(final RepositoryHealthCheckConfigurationService config,
                                    final HealthCheckTaskManager taskManager,
                                    final EulaService eula,
                                    final LicenseService license,
                                    final WebServerManager webManager,
                                    final RepositoryManager repositoryManager,
                                    final List<HealthCheckStatusContributor> contributors,
                                    final CapabilityRegistry capabilityRegistry)
  {
    this.config = checkNotNull(config);
    this.taskManager = checkNotNull(taskManager);
    this.eula = checkNotNull(eula);
    this.license = checkNotNull(license);
    this.webManager = checkNotNull(webManager);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.contributors = checkNotNull(contributors);
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:healthcheck:read")
  public List<HealthCheckRepositoryStatusXO> read() {
    // The license is queried once per call, so every repository in the result carries the same
    // detailed-report flag.
    boolean detailedReportSupported = license.isDetailedReportSupported();
    // Repositories the task manager does not support are dropped here, so they never appear in the
    // list.
    return stream(repositoryManager.browse().spliterator(), false)
        .filter(taskManager::isSupported)
        .map(repository -> asRepositoryStatusXO(repository, detailedReportSupported))
        .toList();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:healthcheck:read")
  @Validate
  public HealthCheckRepositoryStatusXO readForRepository(@NotEmpty final String repositoryName) {
    // Unlike read, this path applies no support filter and fetches the repository by name
    // directly.
    return asRepositoryStatusXO(repositoryManager.get(repositoryName), license.isDetailedReportSupported());
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresAuthentication
  @RequiresPermissions("nexus:healthcheck:update")
  @Validate
  public void enableAll(final boolean eulaAccepted) {
    log.debug("Enabling repository health check for all supported repositories");
    // The EULA check runs before anything changes, so a call with an unaccepted EULA and a false
    // flag throws with the capability and tasks untouched.
    acceptEula(eulaAccepted);
    CapabilityReference healthCheckCapability = getHealthCheckCapability();
    Map<String, String> properties = new HealthCheckConfiguration(true).toProperties();
    // The first existing health check capability is updated rather than a second one added; a new
    // enabled capability is created only when none of that type exists.
    if (healthCheckCapability != null) {
      capabilityRegistry.update(healthCheckCapability.context().id(), true, null, properties);
    }
    else {
      capabilityRegistry.add(HealthCheckCapabilityDescriptor.TYPE, true, null, properties);
    }
    taskManager.configure(true, true);
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresAuthentication
  @RequiresPermissions("nexus:healthcheck:update")
  @Validate
  public HealthCheckRepositoryStatusXO update(final boolean eulaAccepted,
                                              @NotEmpty final String repositoryName,
                                              final boolean enabled)
  {
    // Without prior or given EULA acceptance this throws before the enabled flag is stored.
    acceptEula(eulaAccepted);
    config.setEnabled(repositoryName, enabled);
    if (enabled) {
      taskManager.scheduleTask(repositoryName);
    }
    else {
      taskManager.stopTask(repositoryName);
    }
    // The result is rebuilt after the change, so it shows disabled if enabling produced no
    // scheduled task.
    return readForRepository(repositoryName);
  }

  private HealthCheckRepositoryStatusXO asRepositoryStatusXO(final Repository repository,
                                                             final boolean detailedReportSupported)
  {
    HealthCheckRepositoryStatusXO repositoryStatusXO = new HealthCheckRepositoryStatusXO(
        repository.getName(),
        config.isEnabled(repository.getName()),
        eula.isEulaAccepted(),
        detailedReportSupported
    );
    // an enabled repository without a scheduled task is reset to disabled
    if (repositoryStatusXO.isEnabled()) {
      // The reset is written to configuration as well as to the returned object, so a read can
      // change stored state.
      if (taskManager.getTask(repository.getName()) == null) {
        repositoryStatusXO.setEnabled(false);
        config.setEnabled(repository.getName(), false);
      }
    }
    final WebServerService webService = webManager.getWebServer(repository.getName());
    // Analyzing means enabled with no bundle yet; for example, an enabled repository with no web
    // server gives true, and a disabled repository always gives false.
    repositoryStatusXO.setAnalyzing(repositoryStatusXO.isEnabled() && (webService == null || !webService.bundleExists()));
    // This is null when the repository has no web server, and contributors then receive null
    // properties.
    final Properties bundleProperties = Optional.ofNullable(webService)
        .map(WebServerService::getBundleProperties)
        .orElse(null);
    if (webService != null) {
      // Missing keys fall back to the defaults, so an absent height gives 480; a non-numeric value
      // makes Integer.valueOf throw NumberFormatException.
      repositoryStatusXO.setIframeHeight(Integer.valueOf(bundleProperties.getProperty("height", "480")));
      repositoryStatusXO.setIframeWidth(Integer.valueOf(bundleProperties.getProperty("width", "640")));
      repositoryStatusXO
          .setSecurityIssueCount(Integer.valueOf(bundleProperties.getProperty("issues.security", "0")));
      repositoryStatusXO.setLicenseIssueCount(Integer.valueOf(bundleProperties.getProperty("issues.license", "0")));
      // The summary link targets summary.html under the repository's name and is set only when a
      // web server exists.
      repositoryStatusXO.setSummaryUrl(urlBuilder.buildRelativeUrlForClient(
          "/healthcheck/healthCheckSummary/{repositoryName}/{path:.*}",
          repository.getName(), "summary.html"));
    }
    // Contributors run last so they see, and can adjust, the fully built status.
    contributors.forEach(c -> c.updateStatus(repositoryStatusXO, urlBuilder, repository, bundleProperties));
    return repositoryStatusXO;
  }

  /**
   * If the EULA is already accepted, the flag is ignored; otherwise a true flag records acceptance
   * and a false flag throws IllegalStateException.
   */
  private void acceptEula(final boolean eulaAccepted) {
    if (!eula.isEulaAccepted()) {
      if (eulaAccepted) {
        eula.acceptEula();
      }
      else {
        throw new IllegalStateException(
            "The End User License Agreement must be accepted before utilizing Repository Health Check functionality");
      }
    }
  }

  /**
   * Returns the first registered capability of the health check type, or null when none is
   * registered.
   */
  private CapabilityReference getHealthCheckCapability() {
    return capabilityRegistry.get(
        capabilities().withType(HealthCheckCapabilityDescriptor.TYPE))
        .stream()
        .findFirst()
        .orElse(null);
  }
}
