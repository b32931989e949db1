/*
 * Maps a migrated repository's state to an OrientDB document class: repository id, whether the
 * full walk finished, the migration token and the last scan status. prepareSchema must run before
 * the other helpers so the class and its unique id index exist. The write helpers load or create
 * the single document for a repository id, set one field and save it, so the other fields keep
 * their stored or default values. readRecord and browseAll turn documents back into plain records,
 * and the delete helpers remove one repository or all of them.
 */
package com.telralix.nexus.migrationagent.repository;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OResultSet;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.telralix.nexus.migrationagent.util.TransformingDatabaseIterable;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.util.io.AutoClosableIterable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.migrationagent.repository.RepositoryScanStatus.UNKNOWN;

public class RepositoryRecord
{
  private static final Logger log = LoggerFactory.getLogger(RepositoryRecord.class);

  private ORID id;

  private String repositoryId;

  /**
   * Boxed, so it can be null when the document has no walked value.
   */
  private Boolean walked;

  private String token;

  private RepositoryScanStatus scanStatus;

  public RepositoryRecord()
  {
    // empty
  }

  public ORID getId() {
    return id;
  }

  public void setId(final ORID id) {
    this.id = id;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public Boolean getWalked() {
    return walked;
  }

  public void setWalked(final Boolean walked) {
    this.walked = walked;
  }

  public String getToken() {
    return token;
  }

  public void setToken(final String token) {
    this.token = token;
  }

  public RepositoryScanStatus getScanStatus() {
    return scanStatus;
  }

  public void setScanStatus(final RepositoryScanStatus scanStatus) {
    this.scanStatus = scanStatus;
  }

  @Override
  public String toString() {
    // Shows only the repository id; id, token and status are left out.
    return getClass().getSimpleName() +
        "{repositoryId='" + repositoryId + '\'' +
        '}';
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Schema definition
  ///////////////////////////////////////////////////////////////////////////////

  // CHECKSTYLE:OFF

  private static final String T_REPOSITORY = "repository";
  /**
   * Document field names, shared by the schema, the queries and readRecord.
   */
  private static final String P_REPOSITORY_ID = "repository_id";
  private static final String P_WALKED = "walked";
  private static final String P_TOKEN = "token";
  private static final String P_SCAN_STATUS = "scan_status";
  // CHECKSTYLE:ON

  private static final String I_REPOSITORY_ID = String.format("%s_%s_idx", T_REPOSITORY, P_REPOSITORY_ID);

  /**
   * Prepare the schema for repository-records.
   */
  public static void prepareSchema(final ODatabaseDocumentTx db) {
    OSchema schema = db.getMetadata().getSchema();
    OClass type = schema.getClass(T_REPOSITORY);
    // The class is created only when it is absent; an existing class is left as it is, so new
    // properties here do not reach an existing database.
    if (type == null) {
      type = schema.createClass(T_REPOSITORY);

      type.createProperty(P_REPOSITORY_ID, OType.STRING)
          .setMandatory(true)
          .setNotNull(true);
      // The default is given as the string "false" for a boolean property.
      type.createProperty(P_WALKED, OType.BOOLEAN)
          .setMandatory(false)
          .setDefaultValue("false");
      type.createProperty(P_TOKEN, OType.STRING)
          .setMandatory(false)
          .setNotNull(false);
      // New documents start with the UNKNOWN status name until writeScanStatus runs.
      type.createProperty(P_SCAN_STATUS, OType.STRING)
          .setMandatory(false)
          .setDefaultValue(UNKNOWN.name());

      // The unique index allows one document per repository id, which lets read take the first row
      // and readOrCreate avoid duplicates.
      type.createIndex(I_REPOSITORY_ID, OClass.INDEX_TYPE.UNIQUE, new String[]{
          P_REPOSITORY_ID,
      });

      log.info("Created schema type '{}': properties={}, indexes={}", type, type.properties(), type.getIndexes());
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Helpers
  ///////////////////////////////////////////////////////////////////////////////

  public static RepositoryRecord readRecord(final ODocument document) {
    RepositoryRecord record = new RepositoryRecord();

    // The database identity is kept so the record can be matched to its document.
    record.setId(document.getIdentity());
    record.setRepositoryId(document.field(P_REPOSITORY_ID));
    record.setWalked(document.field(P_WALKED));
    record.setToken(document.field(P_TOKEN));
    // Status is stored as the enum name and parsed with valueOf, which needs an exact constant
    // name.
    record.setScanStatus(RepositoryScanStatus.valueOf((String) document.field(P_SCAN_STATUS)));

    return record;
  }

  public static void writeToken(final ODatabaseDocumentTx db, final String repositoryId, final String token) {
    checkNotNull(repositoryId);
    checkNotNull(token);
    // Only the token field changes; walked and scan status keep their stored or default values.
    ODocument document = readOrCreate(db, repositoryId);
    document.field(P_TOKEN, token);
    document.save();
  }

  public static void writeWalked(final ODatabaseDocumentTx db, final String repositoryId, final boolean walked) {
    checkNotNull(repositoryId);
    // Same read-or-create pattern as writeToken, changing only the walked flag.
    ODocument document = readOrCreate(db, repositoryId);
    document.field(P_WALKED, walked);
    document.save();
  }

  public static void writeScanStatus(final ODatabaseDocumentTx db, final String repositoryId, final RepositoryScanStatus status)
  {
    checkNotNull(repositoryId);
    checkNotNull(status);
    // The enum name is stored, matching what readRecord parses.
    ODocument document = readOrCreate(db, repositoryId);
    document.field(P_SCAN_STATUS, status.name());
    document.save();
  }

  private static final String Q_SELECT_ALL = String.format("SELECT FROM %S", T_REPOSITORY);

  private static final String Q_SELECT_BY_REPOSITORY_ID =
      String.format("SELECT FROM %s WHERE %s=?", T_REPOSITORY, P_REPOSITORY_ID);

  /**
   * Read existing or create new repository-document.
   */
  public static ODocument readOrCreate(final ODatabaseDocumentTx db, final String repositoryId) {
    checkNotNull(repositoryId);

    ODocument document = read(db, repositoryId);
    if (document == null) {
      // The new document is not saved here; each write helper saves it after setting its field.
      document = db.newInstance(T_REPOSITORY);
      document.field(P_REPOSITORY_ID, repositoryId);
    }
    return document;
  }

  /**
   * Read repository-document.
   */
  @Nullable
  public static ODocument read(final ODatabaseDocumentTx db, final String repositoryId) {
    checkNotNull(repositoryId);

    // The id is bound to the query's ? placeholder, not concatenated into the SQL.
    OResultSet<ODocument> resultSet = db.command(new OSQLSynchQuery<ODocument>(Q_SELECT_BY_REPOSITORY_ID))
        .execute(repositoryId);
    // Empty result gives null; otherwise the first row, the only one under the unique index.
    return resultSet.isEmpty() ? null : resultSet.get(0);
  }

  /**
   * Read all repository-records.
   */
  public static AutoClosableIterable<RepositoryRecord> browseAll(final ODatabaseDocumentTx db) {
    // Rows are turned into records lazily as the iterable is read; the caller owns the iterable
    // and should close it.
    return new TransformingDatabaseIterable<RepositoryRecord>(db)
    {
      @Override
      protected OResultSet<ODocument> query(final ODatabaseDocumentTx db) {
        return db.command(new OSQLSynchQuery<ODocument>(Q_SELECT_ALL)).execute();
      }

      @Override
      protected RepositoryRecord transform(final ODocument document) {
        return readRecord(document);
      }
    };
  }

  private static final String Q_DELETE_BY_REPOSITORY_ID =
      String.format("DELETE FROM %s WHERE %s=?", T_REPOSITORY, P_REPOSITORY_ID);

  /**
   * Delete repository-record by repository id.
   */
  public static void deleteByRepositoryId(final ODatabaseDocumentTx db, final String repositoryId) {
    // If no document matches the id, nothing is deleted.
    db.command(new OCommandSQL(Q_DELETE_BY_REPOSITORY_ID)).execute(repositoryId);
  }

  private static final String Q_TRUNCATE_CLASS = String.format("TRUNCATE CLASS %s", T_REPOSITORY);

  /**
   * Delete all repository-records.
   */
  public static void deleteAll(final ODatabaseDocumentTx db) {
    // Truncation removes every record of the class but keeps the class and its index.
    db.command(new OCommandSQL(Q_TRUNCATE_CLASS)).execute();
  }
}
