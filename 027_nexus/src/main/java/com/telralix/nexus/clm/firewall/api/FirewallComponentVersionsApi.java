/*
 * Asks the remote policy service which of a repository's component paths are quarantined.
 * getComponentVersions serializes the path names to a JSON array and posts it through ClmService
 * to an endpoint built from the repository manager id and repository id. It reads the whole
 * response as text and maps it with Gson onto the nested types: RepositoryPathVersions entries,
 * each with a requestIndex and pathnames carrying a quarantine flag. Failures become
 * InternalException, except ForbiddenException, which passes through unchanged.
 */
package com.telralix.nexus.clm.firewall.api;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.vulnerability.service.ClmService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.vulnerability.exceptions.CompatibilityException;
import org.sonatype.nexus.repository.vulnerability.exceptions.ForbiddenException;
import org.sonatype.nexus.repository.vulnerability.exceptions.InternalException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallComponentVersionsApi
extends ComponentSupport
{
  /**
   * Filled by String.format with the manager id first and the repository id second, e.g. ids "rm1"
   * and "repo1" give "/api/v2/repositories/rm1/repo1/components/quarantined/pathnames".
   */
  private static final String QUARANTINED_COMPONENTS_BY_REPOSITORY_PATH_REST_API = "/api/v2/repositories/%s/%s/components/quarantined/pathnames";

  /**
   * Gson instances are thread-safe, so this one static instance serves every call for both request
   * and response mapping.
   */
  private final static Gson gson = new GsonBuilder().create();

  private final ClmService clmService;

  public static final class QuarantinedComponentVersionsResponse {
    public List<RepositoryPathVersions> pathVersions = new ArrayList<>();
  }

  public static class RepositoryPathVersions {
    public int requestIndex;
    public List<RepositoryComponentPath> repositoryComponentPaths = new ArrayList<>();
  }

  public static class RepositoryComponentPath {
    /**
     * There are no setters: Gson fills these private fields by reflection when it parses the
     * response.
     */
    private String pathname;
    private boolean quarantine;
    public String getPathname() {
      return pathname;
    }
    public boolean isQuarantine() {
      return quarantine;
    }
  }

  @Autowired
  public FirewallComponentVersionsApi(final @Lazy ClmService clmService) {
    // The @Lazy parameter lets the ClmService be resolved on first use; a null argument fails here
    // with NullPointerException.
    this.clmService = Preconditions.checkNotNull(clmService);
  }

  public QuarantinedComponentVersionsResponse getComponentVersions(final String repositoryManagerId,
                                                                   final String repositoryId,
                                                                   final List<String> pathNames)
      throws InternalException
  {
    final String requestJson = gson.toJson(pathNames);

    log.trace("IQ Request for component versions: {}", requestJson);

    // try-with-resources closes the response stream on every path, including when reading or
    // parsing throws.
    try (InputStream resultStream = clmService.executePostAndHandleResponse(requestJson,
        String.format(QUARANTINED_COMPONENTS_BY_REPOSITORY_PATH_REST_API, repositoryManagerId, repositoryId))) {
      String json = IOUtils.toString(resultStream);
      log.trace("IQ Response for component versions: {}", json);

      return gson.fromJson(json, QuarantinedComponentVersionsResponse.class);
    }
    catch (CompatibilityException e) {
      log.debug("IQ Server version 125+ is required for auditing quarantined component versions.", e);
      throw new InternalException("IQ Server version 125+ is required for auditing quarantined component versions");
    }
    catch (ForbiddenException e) {
      log.warn("IQ Server returned error.", e);
      throw e;
    }
    catch (final Exception e) {
      // ForbiddenException is caught above, so it escapes unwrapped; everything else, including
      // I/O and JSON parse errors, becomes an InternalException whose cause is only logged at
      // debug.
      log.debug("Error getting component versions", e);
      throw new InternalException("Error getting component versions");
    }
  }
}
