/*
 * Changelog entry that records one change to a repository item, with static helpers that map it to
 * and from OrientDB documents of the repository_change class. prepareSchema creates that class,
 * its mandatory non-null properties and the repository id index, and the other helpers rely on
 * them. append writes new entries, and browse returns entries whose record id is greater than
 * after, so a caller can page by passing the last id it saw. deleteByRepositoryId and deleteAll
 * remove entries. The id is assigned by the database and writeRecord never writes it.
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

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.util.io.AutoClosableIterable;

import static java.lang.String.format;

/**
 * Repository change record.
 */
public class ChangeRecord
{
  private static final Logger log = LoggerFactory.getLogger(ChangeRecord.class);

  /**
   * Database identity, set only by readRecord; it stays null on a record built for append.
   */
  private ORID id;

  private String repositoryId;

  private ChangeType type;

  private String itemPath;

  // Standard getters/setters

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

  public ChangeType getType() {
    return type;
  }

  public void setType(final ChangeType type) {
    this.type = type;
  }

  public String getItemPath() {
    return itemPath;
  }

  public void setItemPath(final String itemPath) {
    this.itemPath = itemPath;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
    sb.append("{");
    sb.append("repositoryId='").append(repositoryId).append('\'');
    sb.append(", type=").append(type);
    sb.append(", itemPath='").append(itemPath).append('\'');
    sb.append('}');
    return sb.toString();
  }

  //
  // Bootstrapping
  //

  private static final String T_CHANGE = "repository_change";

  private static final String P_REPOSITORY_ID = "repository_id";

  private static final String P_TYPE = "type";

  private static final String P_ITEM_PATH = "item_path";

  /**
   * Resolves to "repository_change_repository_id_idx".
   */
  private static final String I_REPOSITORY_ID = format("%s_%s_idx", T_CHANGE, P_REPOSITORY_ID);

  public static void prepareSchema(final ODatabaseDocumentTx db) {
    OSchema schema = db.getMetadata().getSchema();
    OClass type = schema.getClass(T_CHANGE);
    // An existing class is left as it is, so changes to these properties or to the index are not
    // applied to a database that already has the class.
    if (type == null) {
      type = schema.createClass(T_CHANGE);
      // All three fields are mandatory and not null, so saving a record with any null field fails
      // OrientDB validation.
      type.createProperty(P_REPOSITORY_ID, OType.STRING).setMandatory(true).setNotNull(true);
      type.createProperty(P_TYPE, OType.STRING).setMandatory(true).setNotNull(true);
      type.createProperty(P_ITEM_PATH, OType.STRING).setMandatory(true).setNotNull(true);

      // index for row-delete
      type.createIndex(I_REPOSITORY_ID, OClass.INDEX_TYPE.NOTUNIQUE, P_REPOSITORY_ID);

      log.info("Created schema type '{}': properties={}, indexes={}", type, type.properties(), type.getIndexes());
    }
  }

  //
  // Accessors
  //

  public static ChangeRecord readRecord(final ODocument document) {
    ChangeRecord record = new ChangeRecord();
    record.id = document.getIdentity();
    record.repositoryId = document.field(P_REPOSITORY_ID);
    // valueOf throws IllegalArgumentException for a stored name that matches no ChangeType
    // constant, so renaming or removing a constant breaks reading existing rows.
    record.type = ChangeType.valueOf((String) document.field(P_TYPE));
    record.itemPath = document.field(P_ITEM_PATH);
    return record;
  }

  public static void writeRecord(final ChangeRecord record, final ODocument document) {
    document.field(P_REPOSITORY_ID, record.repositoryId);
    // The enum is stored by name; a record with a null type throws NullPointerException here.
    document.field(P_TYPE, record.type.name());
    document.field(P_ITEM_PATH, record.itemPath);
  }

  public static void append(final ODatabaseDocumentTx db, final ChangeRecord record) {
    // The document is created in the class declared by prepareSchema and saved through the given
    // database handle.
    ODocument document = db.newInstance(T_CHANGE);
    writeRecord(record, document);
    document.save();
  }

  public static AutoClosableIterable<ChangeRecord> browse(final ODatabaseDocumentTx db,
                                                          final @Nullable ORID after,
                                                          final @Nullable Integer limit)
  {
    return new TransformingDatabaseIterable<ChangeRecord>(db)
    {
      @Override
      protected OResultSet<ODocument> query(final ODatabaseDocumentTx db) {
        // Parameters are added in the same order as their placeholders appear in the query.
        List<Object> params = new ArrayList<>(2);

        StringBuilder query = new StringBuilder();
        query.append("SELECT FROM ").append(T_CHANGE);

        // Example: after=#12:5 and limit=100 build "SELECT FROM repository_change WHERE @rid > ?
        // LIMIT ?" with parameters [#12:5, 100]; with both null, every entry is selected.
        if (after != null) {
          query.append(" WHERE @rid > ?");
          params.add(after);
        }

        if (limit != null) {
          query.append(" LIMIT ?");
          params.add(limit);
        }

        return db.command(new OSQLSynchQuery<ODocument>(query.toString())).execute(params.toArray());
      }

      @Override
      protected ChangeRecord transform(final ODocument document) {
        return ChangeRecord.readRecord(document);
      }
    };
  }

  public static long count(final ODatabaseDocumentTx db) {
    // Counts entries for all repositories together.
    return db.countClass(T_CHANGE);
  }

  //
  // Deleters
  //

  private static final String Q_DELETE_BY_REPOSITORY_ID =
      format("DELETE FROM %s WHERE %s=?", T_CHANGE, P_REPOSITORY_ID);

  public static void deleteByRepositoryId(final ODatabaseDocumentTx db, final String repositoryId) {
    // The filter on repository_id can use the non-unique index made in prepareSchema.
    db.command(new OCommandSQL(Q_DELETE_BY_REPOSITORY_ID)).execute(repositoryId);
  }

  private static final String Q_TRUNCATE_CLASS = format("TRUNCATE CLASS %s", T_CHANGE);

  public static void deleteAll(final ODatabaseDocumentTx db) {
    log.info("Dropping entire changelog");
    // TRUNCATE removes every record of the class in a single command rather than deleting rows one
    // by one.
    db.command(new OCommandSQL(Q_TRUNCATE_CLASS)).execute();
    log.debug("Changelog dropped");
  }
}
