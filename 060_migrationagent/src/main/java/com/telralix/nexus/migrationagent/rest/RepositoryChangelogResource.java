/*
 * Serves repository change records over REST in pages. Each GET validates the access token,
 * decodes the optional hex 'after' id and clamps the limit. It then asks the store for changes
 * after that id, up to the limit, and has each repository's migrator turn every record into a
 * change detail. A record whose extraction fails is still returned, as a PARSE_PACKAGE_ERROR entry
 * carrying the failure message and the record's hex id. The Smile GET builds the same entries and
 * streams them as Smile, and DELETE purges the changelog.
 */
package com.telralix.nexus.migrationagent.rest;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.id.ORID;
import com.telralix.nexus.migrationagent.repository.ChangeDetail;
import com.telralix.nexus.migrationagent.repository.ChangeRecord;
import com.telralix.nexus.migrationagent.repository.ChangeType;
import com.telralix.nexus.migrationagent.repository.RepositoryMigrationStore;
import com.telralix.nexus.migrationagent.repository.RepositoryMigrator;
import com.telralix.nexus.migrationagent.util.HexRecordIdEncoder;
import com.telralix.nexus.migrationagent.util.SmileObjectMapper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.sonatype.nexus.util.io.AutoClosableIterable;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

import static com.telralix.nexus.migrationagent.rest.MigrationAgentResourceConstants.ACCESS_TOKEN_HEADER;
import static com.telralix.nexus.migrationagent.rest.MigrationAgentResourceConstants.APPLICATION_JACKSON_SMILE;

/**
 * Roll-up repository changelog as a set of JSON changes.
 *
 */
@Named
@Singleton
@Path(RepositoryChangelogResource.RESOURCE_URI)
public class RepositoryChangelogResource
        extends MigrationAgentResourceSupport
{
  public static final String RESOURCE_URI = "/migrationagent/repository-changelog";

  @Inject
  private RepositoryMigrationStore store;

  /**
   * Used when the caller sends no limit. Values below 1 are rejected, and values above MAX_LIMIT
   * are lowered to it.
   */
  public static final int DEFAULT_LIMIT = 100;

  public static final int MAX_LIMIT = 1000;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<ChangeEntryXO> get(@Nullable @QueryParam("after") final String after,
                                 @Nullable @QueryParam("limit") Integer limit,
                                 @HeaderParam(ACCESS_TOKEN_HEADER) final String accessToken) throws Exception {
    // Runs first, so a bad token fails before any id decoding or store access.
    ensureValidAccessToken(accessToken);

    ORID afterRid = null;
    // With no 'after' value, afterRid stays null for the store call. A value that is not valid hex
    // makes the decode throw.
    if (after != null) {
      afterRid = HexRecordIdEncoder.decode(after);
    }

    if (limit == null) {
      limit = DEFAULT_LIMIT;
    }
    else {
      // Guard from obviously bogus caller input
      if (limit < 1) {
        throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, "Invalid limit");
      }
      // Example: limit=5000 is logged and replaced by 1000, while limit=0 was already rejected
      // above with 400.
      if (limit > MAX_LIMIT) {
        log.warn("Limit too high: {}; using: {}", limit, MAX_LIMIT);

        limit = MAX_LIMIT;
      }
    }

    // Get the change records
    List<ChangeEntryXO> result;
    // try-with-resources closes the store's iterable once the list is built, so nothing reads from
    // it after this method returns.
    try (AutoClosableIterable<ChangeRecord> changes = store.changes(afterRid, limit)) {
      // Records are mapped in store order. A missing migrator throws IllegalStateException out of
      // the whole request.
      result = StreamSupport
            .stream(changes.spliterator(), false)
            .map(this::toChangeEntryXO)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    // store.count() is an extra store call, made only when there are results and debug logging is
    // on.
    if (!result.isEmpty() && log.isDebugEnabled()) {
      log.debug("migration changelog contains {} total entries", store.count());
    }
    return result;
  }

  /**
   * Wire form of one change: the hex-encoded record id, the repository id and the migrator's
   * detail, exposed through getters.
   */
  static class ChangeEntryXO
  {
    private final String id;

    private final String repositoryId;

    private final ChangeDetail change;

    ChangeEntryXO(final String id, final String repositoryId, final ChangeDetail change) {
      this.id = id;
      this.repositoryId = repositoryId;
      this.change = change;
    }

    public String getId() {
      return id;
    }

    public String getRepositoryId() {
      return repositoryId;
    }

    public ChangeDetail getChange() {
      return change;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("ChangeEntryXO [");
      sb.append("id=").append(id).append(", ");
      sb.append("repositoryId=").append(repositoryId).append(", ");
      sb.append("change=").append(change);
      sb.append("]");
      return sb.toString();
    }
  }

  /**
   * A missing migrator aborts the request, but an extraction failure only replaces this record's
   * detail with an error detail.
   */
  private ChangeEntryXO toChangeEntryXO(final ChangeRecord change) {
    RepositoryMigrator migrator = repositoryMigrationManager.findMigrator(change.getRepositoryId());
    Preconditions.checkState(migrator != null, "Missing migrator for repository %s", new Object[] { change.getRepositoryId() });

    try {
      final ChangeDetail changeDetails = migrator.extract(change);
      return new ChangeEntryXO(HexRecordIdEncoder.encode(change.getId()),
                               change.getRepositoryId(),
                               changeDetails);
    }
    catch (Exception e) {
      // The cause is passed as the trailing argument only when debug logging is on.
      log.error("Failed to process change {} cause {}. Skipping it.", new Object[]{change, e.getCause().getMessage(), log.isDebugEnabled() ? e.getCause() : null});
      final ChangeDetail skipPackageDetail = buildSkipPackageDetail(e.getCause().getMessage(), change);
      return new ChangeEntryXO(HexRecordIdEncoder.encode(change.getId()),
                               change.getRepositoryId(),
                               skipPackageDetail);
    }
  }

  /**
   * Keeps the record's item path so the caller can tell which item failed.
   */
  private ChangeDetail buildSkipPackageDetail(final String message, final ChangeRecord change) {
    final ChangeDetail skipPackageDetail = new ChangeDetail();
    skipPackageDetail.setPath(change.getItemPath());
    skipPackageDetail.setMessage(message);
    skipPackageDetail.setType(ChangeType.PARSE_PACKAGE_ERROR);
    return skipPackageDetail;
  }

  /**
   * Purges the store's changelog once the token is accepted. No cursor or limit applies.
   */
  @DELETE
  public void purge(@HeaderParam(ACCESS_TOKEN_HEADER) final String accessToken) {
    ensureValidAccessToken(accessToken);
    store.purgeChangelog();
  }
  //
  // SMILE
  //

  private final SmileObjectMapper smile = new SmileObjectMapper();

  @GET
  @Produces(APPLICATION_JACKSON_SMILE)
  public Response getAsSmile(@Nullable @QueryParam("after") final String after,
                             @Nullable @QueryParam("limit") final Integer limit,
                             @HeaderParam(ACCESS_TOKEN_HEADER) final String accessToken) throws Exception {

    // Entries are built fully before the response, so token, limit and migrator errors fail the
    // request instead of failing mid-stream.
    final List<ChangeEntryXO> entries = get(after, limit, accessToken);

    // Serialization runs later, when the container writes the response body.
    StreamingOutput stream = (output) -> smile.writeValue(output, entries);

    return Response.ok().type(APPLICATION_JACKSON_SMILE).entity(stream).build();
  }

}
