/*
 * Stand-in for the host's LDAP configuration manager: the LDAP servers, held in memory in their order and kept in
 * the document store. On add and
 * update a raw system password is stored as a secret.
 */
package org.sonatype.nexus.ldap.persist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.ldap.persist.entity.Connection;
import org.sonatype.nexus.ldap.persist.entity.LdapConfiguration;
import org.springframework.stereotype.Component;

@Component
public class LdapConfigurationManager
    extends ComponentSupport
{
  private final SecretsService secretsService;

  private final Map<String, LdapConfiguration> servers = new ConcurrentHashMap<>();

  public LdapConfigurationManager(final SecretsService secretsService) {
    this.secretsService = secretsService;
  }

  public LdapConfiguration newConfiguration() {
    return new LdapConfiguration();
  }

  public List<LdapConfiguration> listLdapServerConfigurations() {
    List<LdapConfiguration> list = new ArrayList<>(servers.values());
    list.sort(Comparator.comparingInt(LdapConfiguration::getOrder));
    return list;
  }

  public LdapConfiguration getLdapServerConfiguration(final String id) throws LdapServerNotFoundException {
    LdapConfiguration configuration = servers.get(id);
    if (configuration == null) {
      throw new LdapServerNotFoundException(id);
    }
    return configuration;
  }

  public synchronized String addLdapServerConfiguration(final LdapConfiguration configuration) {
    if (configuration.getId() == null) {
      configuration.setId(UUID.randomUUID().toString());
    }
    configuration.setOrder(servers.size());
    storePassword(configuration.getConnection());
    servers.put(configuration.getId(), configuration);
    keep(configuration);
    return configuration.getId();
  }

  public synchronized void updateLdapServerConfiguration(final LdapConfiguration configuration)
      throws LdapServerNotFoundException
  {
    configuration.setOrder(getLdapServerConfiguration(configuration.getId()).getOrder());
    storePassword(configuration.getConnection());
    servers.put(configuration.getId(), configuration);
    keep(configuration);
  }

  public synchronized void deleteLdapServerConfiguration(final String id) throws LdapServerNotFoundException {
    getLdapServerConfiguration(id);
    servers.remove(id);
    if (documents != null) {
      documents.delete(KIND, id);
    }
    setServerOrder(listLdapServerConfigurations().stream().map(LdapConfiguration::getId).toList());
  }

  /**
   * Puts the servers of the ids first, in that order.
   */
  public synchronized void setServerOrder(final List<String> ids) throws LdapServerNotFoundException {
    List<LdapConfiguration> ordered = new ArrayList<>();
    for (String id : ids) {
      ordered.add(getLdapServerConfiguration(id));
    }
    listLdapServerConfigurations().stream().filter(server -> !ordered.contains(server)).forEach(ordered::add);
    for (int i = 0; i < ordered.size(); i++) {
      ordered.get(i).setOrder(i);
      keep(ordered.get(i));
    }
  }

  private static final String KIND = "ldap";

  private org.sonatype.nexus.datastore.DocumentStore documents;

  /**
   * Reads the kept servers.
   */
  @org.springframework.beans.factory.annotation.Autowired
  public void setDocuments(final org.sonatype.nexus.datastore.DocumentStore documents) {
    servers.putAll(documents.browse(KIND, LdapConfiguration.class));
    this.documents = documents;
  }

  private void keep(final LdapConfiguration configuration) {
    if (documents != null) {
      documents.save(KIND, configuration.getId(), configuration);
    }
  }

  /**
   * Drops what is cached of the directories (the stand-in caches nothing: each call asks the directory).
   */
  public void clearCache() {
    log.debug("LDAP caches cleared");
  }

  private void storePassword(final Connection connection) {
    if (connection != null && connection.getRawSystemPassword() != null) {
      connection.setSystemPassword(secretsService.encrypt("ldap", connection.getRawSystemPassword().toCharArray(), null));
      connection.setRawSystemPassword(null);
    }
  }
}
