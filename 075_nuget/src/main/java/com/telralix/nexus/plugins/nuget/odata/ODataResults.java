/*
 * Wraps a JDBC result set as a one-pass iterator of column-name-to-value maps, and as a Closeable
 * that closes the set. hasNext moves the cursor at most once per row and remembers that it did.
 * next reads the current row into one map, which is reused and returned on every call. Rows that
 * fail to convert are logged and skipped, and callers should call close when done.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.h2.util.JdbcUtils;
import org.slf4j.Logger;

/**
 * Iterator over OData query results.
 */
final class ODataResults
    implements Iterator<Map<String, Object>>, Closeable
{
  private final Logger log;

  private final ResultSet results;

  private final String[] columns;

  /**
   * Reused for every row and seeded with the extra entries, which stay until a column with the
   * same name replaces or removes them.
   */
  private final Map<String, Object> data = new HashMap<String, Object>();

  /**
   * True when the cursor is on a row that next has not consumed yet, so repeated hasNext calls
   * don't skip rows.
   */
  private boolean hasNext;

  ODataResults(final Logger log, final ResultSet results, final Map<String, String> extra) throws SQLException {
    this(log, null, results, extra);
  }

  ODataResults(final Logger log, final String[] columns, final ResultSet results, final Map<String, String> extra)
      throws SQLException
  {
    this.log = log;
    this.results = results;
    if (null != columns) {
      this.columns = columns;
    }
    else {
      ResultSetMetaData md = results.getMetaData();
      this.columns = new String[md.getColumnCount()];
      for (int i = 0; i < this.columns.length; i++) {
        this.columns[i] = md.getColumnName(i + 1);
      }
    }
    if (null != extra) {
      data.putAll(extra);
    }
  }

  public String[] getColumnNames() {
    return columns.clone();
  }

  public Iterator<Map<String, Object>> iterator() {
    return this;
  }

  public boolean hasNext() {
    try {
      hasNext = hasNext || results.next();
    }
    catch (Exception e) {
      throw new IllegalStateException("Problem reading OData results", e);
    }
    return hasNext;
  }

  public Map<String, Object> next() {
    while (hasNext()) {
      hasNext = false;
      int i = 0;
      try {
        for (; i < columns.length; i++) {
          String key = columns[i];
          Object value = results.getObject(i + 1);
          if (null != value) {
            data.put(key, value);
          }
          else {
            data.remove(key);
          }
        }
        return data;
      }
      catch (Exception e) {
        log.warn("Problem converting OData results", e);
      }
    }
    throw new NoSuchElementException();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public void close() {
    JdbcUtils.closeSilently(results);
  }
}
