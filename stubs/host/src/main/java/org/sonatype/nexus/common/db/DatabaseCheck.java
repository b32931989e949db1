/*
 * Stand-in for the host's database check: which database holds the server's data (the data store setting).
 */
package org.sonatype.nexus.common.db;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DatabaseCheck
{
  private final String url;

  public DatabaseCheck(@Value("${nexus.datastore.url}") final String url) {
    this.url = url;
  }

  private String storeUrl;

  /**
   * The URL a data store configuration source gave the "nexus" store, which wins over the setting.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public void setDataStore(final org.sonatype.nexus.datastore.mybatis.MyBatisDataStore dataStore) {
    if (dataStore.getStoreConfiguration() != null) {
      storeUrl = dataStore.getStoreConfiguration().getAttributes().get("jdbcUrl");
    }
  }

  public boolean isPostgresql() {
    return (storeUrl != null ? storeUrl : url).startsWith("jdbc:postgresql:");
  }
}
