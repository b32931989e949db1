/*
 * Holds one script setting for each migrated table or data kind, with generated getters and
 * setters. Subclasses bind these fields from configuration under their own prefixes. Which
 * subclass is registered depends on the migration type condition each one carries.
 */
package com.telralix.nexus.db.migrator.property;

import lombok.Getter;
import lombok.Setter;

/**
 * Base class for script properties
 */
@Getter
@Setter
public class AbstractScriptProperties {
  /**
   * Spring relaxed binding fills a field from a matching key, for example quartz-job-detail fills
   * quartzJobDetail. A key absent from configuration leaves its field null.
   */
  private String capability;
  private String ldapConfiguration;
  private String user;
  private String routingRule;
  private String repository;
  private String blobStore;
  private String quartzJobDetail;
  private String quartzCalendar;
  private String quartzTrigger;
  private String quartzSimpleTrigger;
  private String quartzCronTrigger;
  private String realm;
  private String role;
  private String userRoleMapping;
  private String email;
  private String cleanupPolicy;
  private String firewallIgnorePattern;
  private String httpClient;
  private String privilege;
  private String selector;
  private String script;
  private String anonymousConfiguration;
  private String keyStoreData;
  private String apiKey;
  private String userToken;
  private String contentRepository;
  private String component;
  private String asset;
  private String assetBlob;
  private String healthCheckConfig;
  private String dockerForeignLayers;
  private String samlConfiguration;
  private String samlUser;
  private String maven2Component;
  private String azureDeletedBlobs;
  private String tag;
  private String componentTag;
  private String replicationConnection;
  private String changeBlobstore;
}
