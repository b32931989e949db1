/*
 * Stand-in for the host's data store: one MyBatis configuration on an H2 database (URL setting
 * nexus.datastore.url, unless a data store configuration source names the "nexus" store's database: H2 or
 * PostgreSQL). A DAO is registered with its mapper XML (beside it on the class path) and the
 * statements of the schema templates it extends, the template's variables filled in; its schema is then made
 * by its "createSchema" statement. Mapper calls each run in their own transaction.
 */
package org.sonatype.nexus.datastore.mybatis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.SqlSessionManager;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.SchemaTemplate;
import org.sonatype.nexus.datastore.mybatis.handlers.BlobRefTypeHandler;
import org.sonatype.nexus.datastore.mybatis.handlers.NestedAttributesMapTypeHandler;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MyBatisDataStore
    implements DisposableBean
{
  private static final Logger log = LoggerFactory.getLogger(MyBatisDataStore.class);

  private static final String FILE_URL = "jdbc:h2:file:";

  private final PooledDataSource dataSource;

  private final Configuration configuration;

  private final SqlSessionManager sessions;

  @javax.annotation.Nullable
  private final org.sonatype.nexus.datastore.api.DataStoreConfiguration storeConfiguration;

  /**
   * The configuration of the "nexus" store from a data store configuration source, null when the URL setting gave
   * it.
   */
  @javax.annotation.Nullable
  public org.sonatype.nexus.datastore.api.DataStoreConfiguration getStoreConfiguration() {
    return storeConfiguration;
  }

  public MyBatisDataStore(@Value("${nexus.datastore.url}") final String setting) {
    this(setting, null);
  }

  /**
   * The "nexus" store as the first data store configuration source that has it gives it (jdbcUrl, username,
   * password), else the URL setting.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public MyBatisDataStore(
      @Value("${nexus.datastore.url}") final String setting,
      @javax.annotation.Nullable final org.springframework.beans.factory.ObjectProvider<
          org.sonatype.nexus.datastore.DataStoreConfigurationSource> sources)
  {
    this.storeConfiguration = sources == null ? null : sources.orderedStream()
        .map(source -> source.load(org.sonatype.nexus.datastore.api.DataStoreManager.DEFAULT_DATASTORE_NAME))
        .filter(java.util.Objects::nonNull).findFirst().orElse(null);
    java.util.Map<String, String> attributes = storeConfiguration != null ? storeConfiguration.getAttributes()
        : java.util.Map.of("jdbcUrl", setting);
    String jdbcUrl = attributes.get("jdbcUrl");
    String url = jdbcUrl.startsWith(FILE_URL)
        ? FILE_URL + java.nio.file.Path.of(jdbcUrl.substring(FILE_URL.length())).toAbsolutePath() : jdbcUrl;
    log.info("Data store at {}", url);
    String driver = url.startsWith("jdbc:postgresql:") ? "org.postgresql.Driver" : "org.h2.Driver";
    this.dataSource = new PooledDataSource(driver, url, attributes.getOrDefault("username", "sa"),
        attributes.getOrDefault("password", ""));
    this.configuration = new Configuration(new Environment("nexus", new JdbcTransactionFactory(), dataSource));
    configuration.setMapUnderscoreToCamelCase(true);
    configuration.setObjectFactory(new ContinuationObjectFactory());
    configuration.getTypeHandlerRegistry().register(NestedAttributesMap.class, NestedAttributesMapTypeHandler.class);
    configuration.getTypeHandlerRegistry().register(BlobRef.class, BlobRefTypeHandler.class);
    SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
    this.sessions = SqlSessionManager.newInstance(factory);
  }

  /**
   * Registers the DAO once, with the given template variables, and makes its schema.
   */
  public synchronized void register(final Class<? extends DataAccess> dao, final Map<String, String> variables) {
    if (configuration.hasMapper(dao)) {
      return;
    }
    registerTypeHandlers();
    List<Class<?>> templates = new ArrayList<>();
    for (Class<?> parent : dao.getInterfaces()) {
      if (parent.isAnnotationPresent(SchemaTemplate.class)) {
        templates.add(parent);
      }
    }
    for (Class<?> template : templates) {
      String xml = read(template);
      for (Map.Entry<String, String> variable : variables.entrySet()) {
        xml = xml.replace("${" + variable.getKey() + "}", variable.getValue());
      }
      xml = xml.replace("namespace=\"" + template.getName() + "\"", "namespace=\"" + dao.getName() + "\"");
      parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), dao.getName() + "<" + template.getName());
    }
    if (dao.getResource(dao.getSimpleName() + ".xml") != null) {
      String xml = read(dao);
      for (Map.Entry<String, String> variable : variables.entrySet()) {
        xml = xml.replace("${" + variable.getKey() + "}", variable.getValue());
      }
      parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), dao.getName());
    }
    if (!configuration.hasMapper(dao)) {
      configuration.addMapper(dao);
    }
    if (configuration.hasStatement(dao.getName() + ".createSchema")) {
      try (SqlSession session = sessions.openSession(true)) {
        session.update(dao.getName() + ".createSchema");
      }
    }
  }

  public void register(final Class<? extends DataAccess> dao) {
    register(dao, Map.of());
  }

  /**
   * The DAO as a mapper whose calls each run in their own transaction.
   */
  public <D extends DataAccess> D access(final Class<D> dao) {
    return sessions.getMapper(dao);
  }

  public Connection openConnection() throws SQLException {
    return dataSource.getConnection();
  }

  private org.springframework.beans.factory.ObjectProvider<org.apache.ibatis.type.TypeHandler<?>> typeHandlers;

  /**
   * The type handlers of the plugins (TypeHandler beans), registered for their types before the first DAO.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public void setTypeHandlers(
      final org.springframework.beans.factory.ObjectProvider<org.apache.ibatis.type.TypeHandler<?>> typeHandlers)
  {
    this.typeHandlers = typeHandlers;
  }

  private void registerTypeHandlers() {
    if (typeHandlers != null) {
      typeHandlers.orderedStream().forEach(handler -> configuration.getTypeHandlerRegistry().register(handler));
      typeHandlers = null;
    }
  }

  public javax.sql.DataSource getDataSource() {
    return dataSource;
  }

  private void parse(final InputStream xml, final String resource) {
    new XMLMapperBuilder(xml, configuration, resource, configuration.getSqlFragments()).parse();
  }

  private static String read(final Class<?> dao) {
    try (InputStream in = dao.getResourceAsStream(dao.getSimpleName() + ".xml")) {
      if (in == null) {
        throw new IllegalStateException("No mapper XML for " + dao.getName());
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void destroy() {
    dataSource.forceCloseAll();
  }
}
