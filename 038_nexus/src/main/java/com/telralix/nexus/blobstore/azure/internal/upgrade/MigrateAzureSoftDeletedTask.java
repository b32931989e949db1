/*
 * Copies soft-deleted blob records from the azure_deleted_blob table into the shared soft-deleted
 * blob store, then drops that table. execute pages through the table 100 rows at a time:
 * migratePage records each row in the store and returns its blob IDs, then those same IDs are
 * deleted from the table before the next page is read. Because deleted rows drop out of the next
 * SELECT, the loop ends once the table is empty.
 */
package com.telralix.nexus.blobstore.azure.internal.upgrade;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.softdeleted.SoftDeletedBlobsStore;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.logging.task.ProgressLogIntervalHelper;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(
  pro = true,
  community = true
)
@Scope("prototype")
public class MigrateAzureSoftDeletedTask
    extends TaskSupport
{
  /**
   * The whole page of IDs is bound as one array parameter.
   */
  private static final String DELETE = "DELETE\n" +
      "  FROM azure_deleted_blob\n" +
      " WHERE blob_id = any(?);\n";

  private static final String SELECT = "SELECT blobstore, blob_id\n" +
      "  FROM azure_deleted_blob\n" +
      " LIMIT 100;\n";

  private static final String DROP = "DROP TABLE azure_deleted_blob";

  private final SoftDeletedBlobsStore softDeletedBlobStore;

  private final DataSessionSupplier sessionSupplier;

  @Inject
  public MigrateAzureSoftDeletedTask(
      final SoftDeletedBlobsStore softDeletedBlobStore,
      final DataSessionSupplier sessionSupplier)
  {
    this.softDeletedBlobStore = Preconditions.checkNotNull(softDeletedBlobStore);
    this.sessionSupplier = Preconditions.checkNotNull(sessionSupplier);
  }

  @Override
  public String getMessage() {
    return "Migrating records of soft-deleted blobs";
  }

  @Override
  protected Object execute() throws Exception {
    try (ProgressLogIntervalHelper progress = new ProgressLogIntervalHelper(log, 60);
         Connection conn = sessionSupplier.openConnection("nexus");
         PreparedStatement select = conn.prepareStatement(SELECT);
         PreparedStatement delete = conn.prepareStatement(DELETE);
         PreparedStatement drop = conn.prepareStatement(DROP)) {

      int counter = 0;
      Collection<String> blobIds;
      // Example: 250 rows give pages of 100, 100 and 50, then an empty page ends the loop with
      // counter 250, which execute returns.
      while (!(blobIds = migratePage(select)).isEmpty()) {
        delete.setObject(1, blobIds.toArray(String[]::new));
        // A delete count that differs from the page size aborts the task before the table is
        // dropped.
        if (delete.executeUpdate() != blobIds.size()) {
          throw new IllegalStateException("Failed to remove all entries");
        }
        counter += blobIds.size();
        progress.info("Migrated {} soft-deleted blob records", counter);
      }

      log.info("Dropping azure_deleted_blob");
      drop.executeUpdate();

      return counter;
    }
  }

  /**
   * Each row is recorded in the store before its ID is returned for deletion, so a row leaves the
   * table only after it has been copied.
   */
  private Collection<String> migratePage(final PreparedStatement select) throws SQLException {
    ResultSet results = select.executeQuery();
    List<String> blobIds = new ArrayList<>();
    while (results.next()) {
      String blobStoreName = results.getString("blobstore");
      String blobId = results.getString("blob_id");
      softDeletedBlobStore.createRecord(new BlobId(blobId), blobStoreName);
      blobIds.add(blobId);
    }
    return blobIds;
  }
}
