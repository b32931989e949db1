/*
 * Stand-in for the host's soft-deleted blob index: the ids of blobs soft-deleted per blob store, in the
 * datastore (table soft_deleted_blobs), for a later compaction to remove.
 */
package org.sonatype.nexus.blobstore.api.softdeleted;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.datastore.mybatis.MyBatisDataStore;
import org.springframework.stereotype.Component;

@Component
public class SoftDeletedBlobsStore
{
  private final MyBatisDataStore dataStore;

  public SoftDeletedBlobsStore(final MyBatisDataStore dataStore) {
    this.dataStore = dataStore;
  }

  public void createRecord(final BlobId blobId, final String sourceBlobStoreName) {
    try (Connection connection = open();
         PreparedStatement insert = connection.prepareStatement(
             "INSERT INTO soft_deleted_blobs (source_blob_store_name, blob_id) VALUES (?, ?)")) {
      insert.setString(1, sourceBlobStoreName);
      insert.setString(2, blobId.asUniqueString());
      insert.executeUpdate();
    }
    catch (SQLException e) {
      throw new BlobStoreException("Soft-deleted blob " + blobId + " not recorded: " + e.getMessage(), blobId);
    }
  }

  public void deleteRecord(final String sourceBlobStoreName, final BlobId blobId) {
    try (Connection connection = open();
         PreparedStatement delete = connection.prepareStatement(
             "DELETE FROM soft_deleted_blobs WHERE source_blob_store_name = ? AND blob_id = ?")) {
      delete.setString(1, sourceBlobStoreName);
      delete.setString(2, blobId.asUniqueString());
      delete.executeUpdate();
    }
    catch (SQLException e) {
      throw new BlobStoreException("Soft-deleted blob " + blobId + " record not removed: " + e.getMessage(), blobId);
    }
  }

  public int count(final String sourceBlobStoreName) {
    try (Connection connection = open();
         PreparedStatement select = connection.prepareStatement(
             "SELECT COUNT(*) FROM soft_deleted_blobs WHERE source_blob_store_name = ?")) {
      select.setString(1, sourceBlobStoreName);
      try (ResultSet result = select.executeQuery()) {
        result.next();
        return result.getInt(1);
      }
    }
    catch (SQLException e) {
      throw new BlobStoreException("Soft-deleted blobs not counted: " + e.getMessage(), null);
    }
  }

  private Connection open() throws SQLException {
    Connection connection = dataStore.openConnection();
    try (PreparedStatement create = connection.prepareStatement("CREATE TABLE IF NOT EXISTS soft_deleted_blobs"
        + " (source_blob_store_name VARCHAR(256) NOT NULL, blob_id VARCHAR(256) NOT NULL)")) {
      create.execute();
    }
    return connection;
  }
}
