/*
 * Holds one reconcile plan row as a mutable bean that ReconcilePlanStoreImpl fills on create and
 * its DAO reads and writes. The configuration map is also exposed as one text value through
 * getConfigurationText and setConfigurationText, which go through PropertiesText. Setting the text
 * replaces the whole map rather than merging into it.
 */
package com.telralix.nexus.reconcile.datastore;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import com.telralix.nexus.reconcile.PlanState;

/**
 * A reconcile plan: the repository and blob store it covers, the task configuration that made it, and its state.
 */
public class ReconcilePlanData
{
  private Integer id;

  private String repository;

  private String blobStore;

  private PlanState state;

  private OffsetDateTime created;

  private OffsetDateTime started;

  /**
   * Starts as an empty map, so a plan built without setConfiguration still has a map to write.
   * setConfiguration stores the given reference, so later changes to that map show here.
   */
  private Map<String, String> configuration = new HashMap<>();

  /**
   * Same value as getId. ReconcilePlanStoreImpl.create returns it right after dao().create(plan),
   * so the id must be set by then.
   */
  public Integer id() {
    return id;
  }

  public Integer getId() {
    return id;
  }

  public void setId(final Integer id) {
    this.id = id;
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  public String getBlobStore() {
    return blobStore;
  }

  public void setBlobStore(final String blobStore) {
    this.blobStore = blobStore;
  }

  public PlanState getState() {
    return state;
  }

  public void setState(final PlanState state) {
    this.state = state;
  }

  public OffsetDateTime getCreated() {
    return created;
  }

  public void setCreated(final OffsetDateTime created) {
    this.created = created;
  }

  public OffsetDateTime getStarted() {
    return started;
  }

  public void setStarted(final OffsetDateTime started) {
    this.started = started;
  }

  public Map<String, String> getConfiguration() {
    return configuration;
  }

  public void setConfiguration(final Map<String, String> configuration) {
    this.configuration = configuration;
  }

  /**
   * The configuration as stored in its column.
   */
  public String getConfigurationText() {
    return PropertiesText.write(configuration);
  }

  public void setConfigurationText(final String text) {
    // Whatever PropertiesText parses becomes the whole configuration; no earlier entry survives.
    this.configuration = PropertiesText.read(text);
  }

  @Override
  public String toString() {
    // Leaves out the configuration and the timestamps, so a logged plan shows only its identity,
    // targets and state.
    return "ReconcilePlanData{id=" + id + ", repository=" + repository + ", blobStore=" + blobStore + ", state=" +
        state + "}";
  }
}
