/*
 * Publishes a gauge, cached for six hours, that reports each configured data store's database
 * product name, its major.minor version and, on PostgreSQL only, the size of every per-format
 * content table. The constructor builds the table list once from the injected formats, adding a
 * search table on clustered nodes. Each gauge read browses the data stores, opens one connection
 * per store and turns it into three map entries keyed by the store name. SQL failures are logged,
 * and the gauge then reports blank defaults rather than throwing.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.api.DataStore;
import org.sonatype.nexus.datastore.api.DataStoreConfiguration;
import org.sonatype.nexus.datastore.api.DataStoreManager;
import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Analytics marker for Data Store contributions metrics.
 */
@Lazy
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(
    cloud = true,
    community = true,
    pro = true
)
public class DataStoreAnalytics
    extends ComponentSupport
    implements AnalyticsMarker
{
  /**
   * Suffixes appended to each format value, so a format "maven2" yields maven2_asset,
   * maven2_asset_blob and maven2_component.
   */
  @VisibleForTesting
  static final Collection<String> FORMAT_SPECIFIC_TABLES = Arrays.asList("_asset", "_asset_blob", "_component");

  /**
   * Measured only on clustered nodes.
   */
  @VisibleForTesting
  static final String SQL_SEARCH_TABLE = "search_components";

  private final DataStoreManager dataStoreManager;

  private final List<String> tableNames;

  @Autowired
  public DataStoreAnalytics(
      final DataStoreManager dataStoreManager,
      final List<Format> formats,
      final NodeAccess nodeAccess)
  {
    this.dataStoreManager = checkNotNull(dataStoreManager);
    checkNotNull(formats, "formats must not be null");

    // The list is fixed here, and every later gauge read reuses it unchanged.
    this.tableNames = createTableNames(formats, nodeAccess.isClustered());
  }

  /**
   * The returned map is cached, so the stores are queried at most once per six-hour window.
   */
  @CachedGauge(name = "nexus.analytics.data_store", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public Map<String, Object> metricsByDbType() {
    // Each store adds three keys: its name, name_db_version and name_table_sizes. toMap throws
    // IllegalStateException if two stores report the same name.
    return StreamSupport.stream(dataStoreManager.browse().spliterator(), false)
        .flatMap(this::getDbAnalyticsEntity)
        .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private List<String> createTableNames(final List<Format> formats, final boolean isClustered) {
    List<String> tables = formats.stream()
        .map(Format::getValue)
        .flatMap(f -> FORMAT_SPECIFIC_TABLES.stream().map(t -> f + t))
        .collect(toList());
    if (isClustered) {
      tables.add(SQL_SEARCH_TABLE);
    }
    return tables;
  }

  private Stream<Map.Entry<String, Object>> getDbAnalyticsEntity(final DataStore<?> dataStore) {
    DataStoreConfiguration configuration = dataStore.getConfiguration();
    // These blank values are what gets reported when opening the connection or reading metadata
    // throws.
    String databaseProductName = "";
    String databaseProductVersion = "";
    Map<String, Long> tableSizes = Collections.emptyMap();

    try (Connection connection = dataStore.getDataSource().getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();

      databaseProductName = metaData.getDatabaseProductName();
      // Only major and minor numbers are kept, so major 15 and minor 4 give "15.4".
      databaseProductVersion = metaData.getDatabaseMajorVersion() + "." + metaData.getDatabaseMinorVersion();

      // Table sizes are queried only when the product name matches exactly; any other database
      // reports an empty map.
      if ("PostgreSQL".equals(databaseProductName)) {
        // One prepared statement is reused for every table name. The size function must run before
        // this block closes it, and collect runs eagerly, so it does.
        try (PreparedStatement statement = connection.prepareStatement("SELECT pg_relation_size(?)")) {
          tableSizes = tableNames.stream().collect(toMap(identity(), createSizeFunction(statement)));
        }
      }
    }
    catch (SQLException ex) {
      log.error("Can't collect data store analytics", ex);
    }

    return Stream.of(new AbstractMap.SimpleEntry<>(configuration.getName(), databaseProductName),
        new AbstractMap.SimpleEntry<>(configuration.getName() + "_db_version", databaseProductVersion),
        new AbstractMap.SimpleEntry<>(configuration.getName() + "_table_sizes", tableSizes));
  }

  private Function<String, Long> createSizeFunction(final PreparedStatement statement) {
    return tableName -> {
      try {
        statement.setString(1, tableName);

        statement.execute();

        ResultSet results = statement.getResultSet();
        if (results != null && results.next()) {
          return results.getLong(1);
        }
      }
      catch (SQLException ex) {
        log.debug("Unable to compute table size for {}", tableName, ex);
      }
      // A value of -1 marks a table whose size could not be read, because the query either
      // returned no row or threw.
      return -1L;
    };
  }
}
