/*
 * Persists user-token records in one H2 table, kept under the "db" folder of the application
 * working directory in a database named "usertoken" with AES encryption and a socket file lock.
 * start opens the database and creates the table if missing; every other method depends on that,
 * since H2Database's open and prepare call ensureStarted first. add runs its own transaction on a
 * connection from open, while the other methods each run one statement through prepare and close
 * on its own connection. Reads rebuild records from the stored principals, name code, pass code
 * and creation time, and SQL failures are logged and rethrown unchecked.
 */
package com.telralix.nexus.usertoken.plugin.store.db;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.store.DuplicateNameCodeException;
import com.telralix.nexus.usertoken.plugin.store.RecordNotFoundException;
import com.telralix.nexus.usertoken.plugin.store.UserTokenStore;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.h2.util.JdbcUtils;
import org.jetbrains.annotations.NonNls;
import org.sonatype.licensing.util.LicensingUtil;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

/**
 * Database implementation of {@link UserTokenStore}.
 *
 */
@Named
@Singleton
public class H2UserTokenStore
    extends LifecycleSupport
    implements UserTokenStore
{
  @NonNls
  private static final String TABLE = "USERTOKENS";

  /**
   * USERNAME is the primary key and NAMECODE is unique, so the database itself rejects a second
   * row for either; PRINCIPALS uses H2's OTHER type, which holds a serialized Java object.
   */
  @NonNls
  private static final String DDL = "CREATE TABLE IF NOT EXISTS USERTOKENS (" +
      "USERNAME VARCHAR NOT NULL, " +
      "PRINCIPALS OTHER NOT NULL, " +
      "NAMECODE VARCHAR UNIQUE NOT NULL, " +
      "PASSCODE VARCHAR NOT NULL, " + 
      "CREATED TIMESTAMP NOT NULL, " +
      "PRIMARY KEY (USERNAME)" +
      ");";

  private final H2Database db;

  @Inject
  public H2UserTokenStore(final ApplicationConfiguration appCfg) {
    Preconditions.checkNotNull(appCfg);

    this.db = new H2Database(new DatabaseConfiguration()
    {
      @Override
      public File getDirectory() {
        try {
          // The canonical path is resolved on each call, and an IOException is rethrown unchecked.
          return new File(appCfg.getWorkingDirectory(), "db").getCanonicalFile();
        }
        catch (IOException e) {
          throw Throwables.propagate(e);
        }
      }

      @Override
      public String getName() {
        return "usertoken";
      }

      @Override
      public Map<String, String> getSettings() {
        // SettingsBuilder renders these into the text after the semicolon in the JDBC URL.
        return new SettingsBuilder()
            // always lock the file
            .set("FILE_LOCK", "SOCKET")
            // disable queries cache
            .set("QUERY_CACHE_SIZE", 0)
            // disable h2 cache
            .set("CACHE_SIZE", 0)
            // use naive cache for data (big perf win)
            .set("CACHE_TYPE", "SOFT_LRU")
            // enable multi threaded support
            .set("MULTI_THREADED", 1)
            // use encryption
            .set("CIPHER", "AES")
            .get();
      }

      /**
       * Obfuscated user and password used to secure H2.
       */
      private final long[] UN = { 0L, 0L, 0L, 0L, 0L };

      private final long[] DP = { 0L, 0L, 0L, 0L, 0L };

      private final long[] FP = { 0L, 0L, 0L, 0L, 0L };

      @Override
      public String getUserName() {
        return LicensingUtil.unobfuscate(UN);
      }

      @Override
      public String getPassword() {
        // With CIPHER set, H2 reads the password as the file password, a space, then the user
        // password, so the first part keys the file encryption.
        return LicensingUtil.unobfuscate(FP) + " " + LicensingUtil.unobfuscate(DP);
      }
    });
  }

  @Override
  protected void doStart() throws Exception {
    db.start();

    // setup schema
    log.debug("Preparing schema");
    PreparedStatement stmt = null;
    try {
      // CREATE TABLE IF NOT EXISTS changes nothing when the table is already there, so every start
      // can run it.
      stmt = db.prepare(DDL);
      stmt.executeUpdate();
    } finally {
      db.close(stmt);
    }
  }

  @Override
  protected void doStop() throws Exception {
    db.stop();
  }

  @Override
  public void add(final UserTokenRecord record) throws DuplicateNameCodeException {
    Preconditions.checkNotNull(record);

    UserToken userToken = record.getUserToken();
    String userName = record.getUserName();
    String nameCode = userToken.getNameCode();

    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet results = null;
    try {
      // open our own connection so we can control locking and transaction boundaries
      connection = db.open();
      // Auto-commit is off so the duplicate count and the insert share one transaction, which only
      // the commit below ends successfully.
      connection.setAutoCommit(false);
      connection.setReadOnly(false);

      // build a query to check for duplicate name-codes
      {
        statement = connection.
            prepareStatement("SELECT COUNT(*) FROM USERTOKENS WHERE NAMECODE=? FOR UPDATE");
        statement.setString(1, nameCode);
        results = statement.executeQuery();

        // by definition this should always return a result if everything is ok
        if (results.next()) {
          int count = results.getInt(1);
          // if there are any results returned, then it means we have a duplicate name-code
          if (count != 0) {
            // Thrown inside the try, so commit is skipped; since it is no SQLException it reaches
            // the caller unwrapped, and the finally block still closes everything.
            throw new DuplicateNameCodeException(nameCode);
          }
        }

        // Closed here because the statement variable is reused for the insert, and the finally
        // block closes only the last one.
        JdbcUtils.closeSilently(results);
        JdbcUtils.closeSilently(statement);
      }

      // build a query to insert the new record
      {
        // Values follow the DDL column order: USERNAME, PRINCIPALS, NAMECODE, PASSCODE, CREATED. A
        // user name already present fails on the primary key as an SQLException, rethrown
        // unchecked rather than as DuplicateNameCodeException.
        statement = connection.prepareStatement("INSERT INTO USERTOKENS VALUES (?,?,?,?,?)");
        statement.setString(1, userName);
        statement.setObject(2, record.getPrincipals());
        statement.setString(3, nameCode);
        statement.setString(4, new String(record.getPassCode()));
        // The stored timestamp keeps the record's millisecond value, which extractRecord turns
        // back into a Date.
        statement.setTimestamp(5, new Timestamp(record.getCreated().getTime()));

        statement.executeUpdate();
      }

      connection.commit();
    }
    catch (SQLException e) {
      log.error("Failed to add record", e);
      throw Throwables.propagate(e);
    }
    finally {
      JdbcUtils.closeSilently(results);
      JdbcUtils.closeSilently(statement);
      JdbcUtils.closeSilently(connection);
    }
  }

  @Override
  public void remove(final String userName) {
    Preconditions.checkNotNull(userName);

    PreparedStatement stmt = null;
    try {
      // Deleting an unknown user name affects no rows and raises nothing.
      stmt = db.prepare("DELETE FROM USERTOKENS WHERE USERNAME=?");
      stmt.setString(1, userName);
      stmt.executeUpdate();
    }
    catch (Exception e) {
      log.error("Failed to remove record", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }
  }

  @Override
  public boolean contains(final String userName) {
    // Runs a full get, so a database failure surfaces as an exception rather than as false.
    return get(userName) != null;
  }

  @Override
  public UserTokenRecord get(final String userName) {
    Preconditions.checkNotNull(userName);

    UserTokenRecord record = null;
    PreparedStatement stmt = null;
    try {
      stmt = db.prepare("SELECT * FROM USERTOKENS WHERE USERNAME=?");
      stmt.setString(1, userName);
      ResultSet results = stmt.executeQuery();
      try {
        if (results.next()) {
          record = extractRecord(results);
        }
      }
      finally {
        results.close();
      }
    }
    catch (Exception e) {
      log.error("Failed to get (by user-name) record", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }
    return record;
  }

  private UserTokenRecord extractRecord(final ResultSet results) throws SQLException {
    // USERNAME is not read; the record is built only from the stored principals, a UserToken of
    // name code and pass code, and the creation time.
    PrincipalCollection principals = (PrincipalCollection) results.getObject("PRINCIPALS");
    String nameCode = results.getString("NAMECODE");
    String passCode = results.getString("PASSCODE");
    UserToken token = new UserToken(nameCode, passCode);
    Timestamp created = results.getTimestamp("CREATED");
    return new UserTokenRecord(principals, token, new Date(created.getTime()));
  }

  @Override
  public Collection<UserTokenRecord> records() {
    // size() runs as a separate query and only sets the list's starting capacity, so rows changed
    // in between affect nothing else.
    List<UserTokenRecord> records = Lists.newArrayListWithExpectedSize(size());
    PreparedStatement stmt = null;
    try {
      stmt = db.prepare("SELECT * FROM USERTOKENS");
      ResultSet results = stmt.executeQuery();
      try {
        while (results.next()) {
          UserTokenRecord record = extractRecord(results);
          records.add(record);
        }
      }
      finally {
        results.close();
      }
    }
    catch (Exception e) {
      log.error("Failed to enumerate records", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }
    // Returned as an immutable copy in the order H2 yields the rows.
    return ImmutableList.copyOf(records);
  }

  @Override
  public void clear() {
    PreparedStatement stmt = null;
    try {
      stmt = db.prepare("DELETE FROM USERTOKENS");
      stmt.executeUpdate();
    }
    catch (Exception e) {
      log.error("Failed to clear", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }
  }

  @Override
  public int size() {
    PreparedStatement stmt = null;
    try {
      stmt = db.prepare("SELECT COUNT(*) FROM USERTOKENS");
      ResultSet results = stmt.executeQuery();
      try {
        if (results.next()) {
          // COUNT(*) yields one row even for an empty table, returning 0; the Error below is
          // reached only if no row comes back.
          return results.getInt(1);
        }
      }
      finally {
        results.close();
      }
    }
    catch (Exception e) {
      log.error("Failed to count records", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }

    // if we did not get a result, then something super bad went wrong
    throw new Error();
  }

  @Override
  public UserTokenRecord lookup(final String principal, final boolean allowUserName)
      throws RecordNotFoundException
  {
    Preconditions.checkNotNull(principal);

    UserTokenRecord record = null;
    if (allowUserName) {
      // The user name is tried first, so when principal is both one user's name and another's name
      // code, the user-name record wins; the name-code search then uses a separate connection.
      record = get(principal);
    }

    if (record == null) {
      PreparedStatement stmt = null;
      try {
        stmt = db.prepare("SELECT * FROM USERTOKENS WHERE NAMECODE=?");
        stmt.setString(1, principal);
        ResultSet results = stmt.executeQuery();
        try {
          if (results.next()) {
            record = extractRecord(results);
          }
        }
        finally {
          results.close();
        }
      }
      catch (Exception e) {
        log.error("Failed to get (by name-code) record", e);
        throw Throwables.propagate(e);
      }
      finally {
        db.close(stmt);
      }
    }

    if (record == null) {
      // Thrown only when neither search finds a row; SQL failures are rethrown unchecked instead.
      throw new RecordNotFoundException(principal);
    }

    return record;
  }

  @Override
  public UserTokenRecord lookup(final String userNameOrCode)
      throws RecordNotFoundException
  {
    // Delegates with allowUserName set to true, so user names are searched before name codes.
    return lookup(userNameOrCode, true);
  }
}
