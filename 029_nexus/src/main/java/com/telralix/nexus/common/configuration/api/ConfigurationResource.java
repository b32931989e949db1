/*
 * Serves the JSON REST endpoints under /v1/configuration that let an authenticated administrator
 * export and apply instance configuration, page through a repository's assets, stream-import
 * single assets, set or clear a migration cipher password, and record that a transfer has
 * finished. Each endpoint first calls validateMigrationProtocolVersion on the migration protocol
 * header. It then hands off to ConfigurationService, RepositoryImportService or the inherited
 * asset browsing, and builds its reply through response(), which echoes the server's protocol
 * version header. Asset listing turns millisecond timestamps into UTC date strings, fetches at
 * most 100 assets, and returns a continuation token only when a full page came back.
 */
package com.telralix.nexus.common.configuration.api;

import com.codahale.metrics.annotation.Timed;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.ConfigurationService;
import com.telralix.nexus.common.configuration.model.ConfigurationApplyResponseXO;
import com.telralix.nexus.common.configuration.model.TransferCompleteXO;
import com.telralix.nexus.exportimport.internal.importtask.RepositoryImportService;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.entity.ContinuationAware;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.RepositoryContent;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.rest.AssetXOBuilder;
import org.sonatype.nexus.repository.content.rest.internal.resources.AssetsResourceSupport;
import org.sonatype.nexus.repository.content.store.WrappedContent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.AssetXO;
import org.sonatype.nexus.repository.rest.api.AssetXODescriptor;
import org.sonatype.nexus.repository.rest.api.RepositoryManagerRESTAdapter;
import org.sonatype.nexus.repository.security.RepositoryViewPermission;
import org.sonatype.nexus.repository.selector.ContentAuthHelper;
import org.sonatype.nexus.repository.upload.UnsupportedImportException;
import org.sonatype.nexus.rest.Page;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.security.SecurityHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Singleton Spring bean, enabled for the pro, cloud and community editions; the constructor passes
 * the content authorization helper to AssetsResourceSupport, which supplies browseEager.
 */
@Component
@Scope("singleton")
@Path(ConfigurationResource.RESOURCE_URI)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ConditionalOnEdition(pro = true, cloud = true, community = true)
public class ConfigurationResource
    extends AssetsResourceSupport
    implements Resource, ConfigurationResourceDoc
{
  public static final String RESOURCE_URI = "/v1/configuration";

  /**
   * Header read from every request by the version check and written back on every response built
   * by response().
   */
  public static final String NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER = "X-Nexus-Migration-Protocol-Version";

  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationResource.class);

  /**
   * Named audit logger for cipher password changes and transfer-complete notices; it records only
   * that the event happened and the counts, never the password.
   */
  private static final Logger AUDIT_LOG = LoggerFactory.getLogger("auditlog");

  private final ConfigurationService configurationService;

  private final RepositoryManagerRESTAdapter repositoryManagerRESTAdapter;

  private final RepositoryManager repositoryManager;

  /**
   * Descriptor lookup built once from the injected list and passed unchanged to AssetXOBuilder for
   * every asset in a page.
   */
  final Map<String, AssetXODescriptor> assetDescriptors;

  private final RepositoryImportService repositoryImportService;

  /**
   * Taken from nexus.migration.protocol.version.check, which defaults to true; when false, every
   * endpoint skips the header check.
   */
  private final boolean protocolVersionCheckEnabled;

  private final SecurityHelper securityHelper;

  @Autowired
  public ConfigurationResource(
      final ConfigurationService configurationService,
      final RepositoryManagerRESTAdapter repositoryManagerRESTAdapter,
      final RepositoryManager repositoryManager,
      final ContentAuthHelper contentAuthHelper,
      final List<AssetXODescriptor> assetDescriptorsList,
      final RepositoryImportService repositoryImportService,
      final SecurityHelper securityHelper,
      @Value("${nexus.migration.protocol.version.check:true}") final boolean protocolVersionCheckEnabled)
  {
    super(contentAuthHelper);
    this.configurationService = configurationService;
    this.repositoryManagerRESTAdapter = repositoryManagerRESTAdapter;
    this.repositoryManager = repositoryManager;
    // QualifierUtil turns the descriptor list into a map once, at construction, so page conversion
    // does no per-request lookup building.
    this.assetDescriptors = QualifierUtil.buildQualifierBeanMap(assetDescriptorsList);
    this.repositoryImportService = repositoryImportService;
    this.securityHelper = securityHelper;
    this.protocolVersionCheckEnabled = protocolVersionCheckEnabled;
  }

  /**
   * Needs settings read permission; returns the service's configuration snapshot with 200, and any
   * exception from the service propagates to the framework.
   */
  @GET
  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:read")
  @Timed
  @Override
  public Response exportConfiguration(
      @HeaderParam(NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER) final String protocolVersion)
  {
    validateMigrationProtocolVersion(protocolVersion);

    LOG.info("Exporting instance configuration");

    InstanceConfigurationXO instanceConfiguration = configurationService.exportConfiguration();
    return response(Response.Status.OK, instanceConfiguration);
  }

  /**
   * Needs settings update permission; the service's ConfigurationApplyResponseXO is always sent
   * with 200, so clients must read its content to learn the outcome.
   */
  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:update")
  @Timed
  @Override
  public Response applyConfiguration(
      @HeaderParam(NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER) final String protocolVersion,
      final InstanceConfigurationXO instanceConfigurationXO)
  {
    validateMigrationProtocolVersion(protocolVersion);

    LOG.info("Applying provided configuration");

    ConfigurationApplyResponseXO response = configurationService.applyConfiguration(instanceConfigurationXO);
    return response(Response.Status.OK, response);
  }

  /**
   * Lists one page of assets: the repository is resolved through the REST adapter, browsed for at
   * most 100 entries within the optional time bounds, then converted to AssetXO in browse order.
   */
  @Override
  @GET
  @Path("/assets")
  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:read")
  public Response getAssets(
      @HeaderParam(NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER) final String protocolVersion,
      @Nullable @QueryParam("continuationToken") final String continuationToken,
      @QueryParam("repository") final String repositoryId,
      @Nullable @QueryParam("newerThan") final Long newerThan,
      @Nullable @QueryParam("olderThan") final Long olderThan)
  {
    validateMigrationProtocolVersion(protocolVersion);

    Repository repository = this.repositoryManagerRESTAdapter.getRepository(repositoryId);
    List<FluentAsset> page = browseEager(repository, continuationToken, newerThan, olderThan);
    return response(
        Response.Status.OK,
        new Page<>(toAssetXOs(repository, page, assetDescriptors), nextContinuationToken(page, 100)));
  }

  @POST
  @Path("/assets/{repositoryName}/import")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:update")
  @Timed
  @Override
  public Response importAsset(
      @HeaderParam(NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER) final String protocolVersion,
      @PathParam("repositoryName") final String repositoryName,
      @Context final HttpServletRequest request)
  {
    validateMigrationProtocolVersion(protocolVersion);

    // A repository name that does not resolve gives a 404 JSON body here rather than an exception.
    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      LOG.warn("Repository not found: {}", repositoryName);
      String errorMessage = String.format("Repository '%s' not found", repositoryName);
      return response(Response.Status.NOT_FOUND, "{\"error\": \"" + errorMessage + "\"}");
    }

    // Besides settings update permission, the caller needs add or edit view permission on this
    // repository; ensureAnyPermitted throws AuthorizationException when neither holds, and that
    // becomes a 403.
    Subject subject = securityHelper.subject();
    try {
      securityHelper.ensureAnyPermitted(
          subject,
          new RepositoryViewPermission(repository, "add"),
          new RepositoryViewPermission(repository, "edit"));
    }
    catch (AuthorizationException e) {
      LOG.warn("Authorization failed for asset import to repository {}", repositoryName, e);
      String errorMessage = String.format(
          "Insufficient permissions to import assets to repository '%s'",
          repository.getName());
      return response(Response.Status.FORBIDDEN, "{\"error\": \"" + errorMessage + "\"}");
    }

    try {
      LOG.info("Importing asset to repository: {}", repositoryName);
      // The cancel check is bound to isCanceled, so the import runs to completion; the created
      // asset is returned with 201.
      AssetXO assetXO = repositoryImportService.doImport(
          request, repositoryName, 1000, false, this::isCanceled);
      return response(Response.Status.CREATED, assetXO);
    }
    catch (final Exception e) {
      LOG.error("Unable to perform asset import to repository {}", repositoryName, e);
      String errorMessage = getImportErrorMessage(e);
      return response(Response.Status.BAD_REQUEST, "{\"error\": \"" + errorMessage + "\"}");
    }
  }

  @POST
  @Path("/cipher")
  @Consumes(MediaType.TEXT_PLAIN)
  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:update")
  @Timed
  @Override
  public Response setCipherPassword(
      @HeaderParam(NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER) final String protocolVersion,
      final String password)
  {
    validateMigrationProtocolVersion(protocolVersion);

    // A null or empty body is rejected before the service is called; a whitespace-only string
    // passes this check.
    if (password == null || password.isEmpty()) {
      LOG.warn("Cipher password request missing password field");
      return response(Response.Status.BAD_REQUEST, "{\"error\": \"Password field is required\"}");
    }

    try {
      LOG.info("Setting migration cipher password");
      // The audit record is written before the service call, so it appears even when
      // setCipherPassword then fails.
      AUDIT_LOG.info("Migration cipher password set");
      configurationService.setCipherPassword(password);
      return response(Response.Status.OK, "{\"message\": \"Cipher password set successfully\"}");
    }
    catch (Exception e) {
      LOG.error("Failed to set cipher password", e);
      return response(Response.Status.BAD_REQUEST, "{\"error\": \"Failed to set cipher password\"}");
    }
  }

  @DELETE
  @Path("/cipher")
  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:update")
  @Timed
  @Override
  public Response clearCipherPassword(
      @HeaderParam(NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER) final String protocolVersion)
  {
    validateMigrationProtocolVersion(protocolVersion);

    try {
      LOG.info("Clearing migration cipher password");
      // As with setting, the audit record comes first and is kept even when clearing fails, which
      // returns 400.
      AUDIT_LOG.info("Migration cipher password cleared");
      configurationService.clearCipherPassword();
      return response(Response.Status.OK, "{\"message\": \"Cipher password cleared successfully\"}");
    }
    catch (Exception e) {
      LOG.error("Failed to clear cipher password", e);
      return response(Response.Status.BAD_REQUEST, "{\"error\": \"Failed to clear cipher password\"}");
    }
  }

  @POST
  @Path("/transfer-complete")
  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:update")
  @Timed
  @Override
  public Response transferComplete(
      @HeaderParam(NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER) final String protocolVersion,
      final TransferCompleteXO notification)
  {
    validateMigrationProtocolVersion(protocolVersion);

    // A null body gives a 400; a failure inside the service gives a 500, unlike the cipher
    // endpoints, which answer 400.
    if (notification == null) {
      LOG.warn("Transfer complete notification is null");
      return response(Response.Status.BAD_REQUEST, "{\"error\": \"Notification data is required\"}");
    }

    try {
      LOG.info("Received transfer complete notification for repository: {}", notification.getRepositoryName());
      // Logs the repository name, the success flag and the three asset counts from the
      // notification before it is passed on to the service.
      AUDIT_LOG.info("Transfer complete notification received for repository: {}, successful: {}, successfulAssets: {}, skippedAssets: {}, failedAssets: {}",
          notification.getRepositoryName(),
          notification.isSuccessful(),
          notification.getSuccessfulAssetTransferCount(),
          notification.getSkippedAssetTransferCount(),
          notification.getFailedAssetTransferCount());

      configurationService.transferComplete(notification);
      return response(Response.Status.OK, "{\"message\": \"Transfer complete notification received\"}");
    }
    catch (Exception e) {
      LOG.error("Failed to process transfer complete notification", e);
      return response(Response.Status.INTERNAL_SERVER_ERROR,
          "{\"error\": \"Failed to process transfer complete notification\"}");
    }
  }

  /**
   * Each response built here carries the server's protocol version header, including error
   * replies; the exception thrown by the version check does not pass through this helper.
   */
  private Response response(final Response.Status status, final Object entity) {
    return Response.status(status)
        .header(NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER, MIGRATION_PROTOCOL_VERSION)
        .entity(entity)
        .build();
  }

  /**
   * Returns null when the page is shorter than the limit, signalling the last page. Otherwise the
   * last asset must be WrappedContent whose unwrapped content is ContinuationAware, and its token
   * is returned; any other asset type also gives null. Example: 37 assets with limit 100 gives
   * null; 100 assets gives the token of page.get(99).
   */
  static String nextContinuationToken(final List<FluentAsset> page, final int pageSizeLimit) {
    int size = page.size();
    if (size < pageSizeLimit) {
      return null;
    }
    else {
      FluentAsset fluentAsset = page.get(size - 1);
      if (fluentAsset instanceof WrappedContent<?> wrapped) {
        RepositoryContent content = wrapped.unwrap();
        if (content instanceof ContinuationAware continuationAware) {
          return continuationAware.nextContinuationToken();
        }
      }
      return null;
    }
  }

  /**
   * Reads the value as epoch milliseconds, not seconds, at UTC. Example: 0 gives 1970-01-01T00:00Z
   * and 86400000 gives 1970-01-02T00:00Z; null stays null.
   */
  @Nullable
  static OffsetDateTime convertUnixTimestamp(@Nullable final Long unixTimestamp) {
    if (unixTimestamp == null) {
      return null;
    }

    return Instant.ofEpochMilli(unixTimestamp).atOffset(ZoneOffset.UTC);
  }

  protected List<FluentAsset> browseEager(
      final Repository repository,
      final String continuationToken,
      @Nullable final Long newerThanUnix,
      @Nullable final Long olderThanUnix)
  {
    OffsetDateTime newerThan = convertUnixTimestamp(newerThanUnix);
    OffsetDateTime olderThan = convertUnixTimestamp(olderThanUnix);


    // The bounds go to the superclass as ISO-8601 text from OffsetDateTime.toString, or null when
    // the query parameter was absent.
    String newerThanString = newerThan != null ? newerThan.toString() : null;
    String olderThanString = olderThan != null ? olderThan.toString() : null;
    return super.browseEager(repository, continuationToken, 100, newerThanString, olderThanString);
  }

  // Imports started through this resource are never canceled.
  public boolean isCanceled() {
    return false;
  }

  /**
   * When enabled, the header must equal MIGRATION_PROTOCOL_VERSION exactly; an absent header and a
   * different value both throw a 400 WebApplicationException, which stops the handler before any
   * service call.
   */
  private void validateMigrationProtocolVersion(String protocolVersion) {
    if (!protocolVersionCheckEnabled) {
      LOG.debug("Protocol version check is disabled");
      return;
    }

    // Calling equals on the constant lets a null header fall into the rejection branch without a
    // NullPointerException.
    if (!MIGRATION_PROTOCOL_VERSION.equals(protocolVersion)) {
      LOG.warn("Request missing required header: {}", ConfigurationResource.NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER);
      throw new WebApplicationException(
          "Missing required header: " + ConfigurationResource.NEXUS_MIGRATION_PROTOCOL_VERSION_HEADER,
          Response.Status.BAD_REQUEST);
    }
    else {
      LOG.debug("Protocol version check has been successful");
    }
  }

  /**
   * Walks the cause chain until it runs out. Example: a RuntimeException wrapping an
   * UnsupportedImportException yields the unsupported-format message; a chain without one yields
   * the generic text.
   */
  private String getImportErrorMessage(final Exception e) {
    for (Throwable current = e; current != null; current = current.getCause()) {
      if (current instanceof UnsupportedImportException) {
        return "Stream import not supported for this format";
      }
    }
    return "Asset import failed";
  }

  /**
   * Maps each asset in order through AssetXOBuilder.fromEagerAsset, so the result has the same
   * length and order as the page, and an empty page gives an empty list.
   */
  protected static List<AssetXO> toAssetXOs(
      final Repository repository,
      final List<FluentAsset> page,
      final Map<String, AssetXODescriptor> assetDescriptors){

    return page.stream()
        .map(asset -> AssetXOBuilder.fromEagerAsset(asset, repository, assetDescriptors))
        .collect(Collectors.toList());
  }
}
