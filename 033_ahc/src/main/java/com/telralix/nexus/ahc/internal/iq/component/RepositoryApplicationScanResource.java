/*
 * REST resource that lists, sets and deletes the component scans of one repository through the
 * scan store, each method behind its own permission. The repository name in the path is resolved
 * to its id first, and an unknown name ends the call with a JAX-RS NotFoundException (404). A
 * missing namespace is stored and deleted as an empty string, so a component without a namespace
 * has the same key in PUT and DELETE.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import com.telralix.nexus.ahc.componentapplicationscan.datastore.ComponentApplicationScanData;
import com.telralix.nexus.ahc.componentapplicationscan.datastore.ComponentApplicationScanStore;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.BadRequestException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.rest.Resource;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * How the components of a repository are scanned as applications of the IQ Server: one scan per component
 * (namespace, name), read, set and removed.
 */
@Named
@Singleton
@Path(RepositoryApplicationScanResource.RESOURCE_URI)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RepositoryApplicationScanResource
    extends ComponentSupport
    implements Resource
{
  static final String RESOURCE_URI = "/v1/repository-application-scans/{repositoryName}";

  private final RepositoryManager repositoryManager;

  private final ComponentApplicationScanStore scanStore;

  @Inject
  public RepositoryApplicationScanResource(
      final RepositoryManager repositoryManager,
      final ComponentApplicationScanStore scanStore)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.scanStore = checkNotNull(scanStore);
  }

  @GET
  @RequiresPermissions("nexus:repositoryapplicationscan:read")
  public List<RepositoryApplicationScanConfigurationResponseXO> list(
      @PathParam("repositoryName") final String repositoryName)
  {
    // Each stored scan is wrapped in a response object; a repository without scans gives an empty
    // list.
    return scanStore.browse(repository(repositoryName).getConfiguration().getRepositoryId()).stream()
        .map(RepositoryApplicationScanConfigurationResponseXO::new).toList();
  }

  /**
   * Sets the scan of the component the request names.
   */
  @PUT
  @RequiresPermissions("nexus:repositoryapplicationscan:update")
  public void update(@PathParam("repositoryName") final String repositoryName, final ComponentApplicationScanData scan) {
    // A null body, name or application is refused with a BadRequestException before the repository
    // is looked up.
    if (scan == null || scan.getName() == null || scan.getApplicationPublicId() == null) {
      throw new BadRequestException("A component name and an application are required");
    }
    // The store rejects a null namespace, so an absent one becomes empty, matching how DELETE
    // treats it.
    if (scan.getNamespace() == null) {
      scan.setNamespace("");
    }
    // Any repository id in the body is overwritten with the named repository's, so the scan is
    // always saved under the repository of the path.
    scan.setRepositoryId(repository(repositoryName).getConfiguration().getRepositoryId());
    // The store updates the component's existing scan or creates it when there is none.
    scanStore.save(scan);
  }

  @DELETE
  @RequiresPermissions("nexus:repositoryapplicationscan:delete")
  public void delete(
      @PathParam("repositoryName") final String repositoryName,
      @QueryParam("namespace") final String namespace,
      @QueryParam("name") final String name)
  {
    // Without a name nothing is deleted.
    if (name == null) {
      throw new BadRequestException("A component name is required");
    }
    // An absent namespace maps to the empty string, the same key PUT stores it under.
    scanStore.delete(repository(repositoryName).getConfiguration().getRepositoryId(),
        namespace == null ? "" : namespace, name);
  }

  private Repository repository(final String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);
    // RepositoryManager returns null for an unknown name, which becomes a 404 here.
    if (repository == null) {
      throw new NotFoundException("Repository not found: " + repositoryName);
    }
    return repository;
  }
}
