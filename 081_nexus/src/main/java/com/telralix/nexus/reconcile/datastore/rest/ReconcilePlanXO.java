/*
 * Public-field transfer object summarising one plan: repository, blob store, state as a string,
 * start and creation dates, and configuration.
 */
package com.telralix.nexus.reconcile.datastore.rest;

import java.util.Date;
import java.util.Map;

public class ReconcilePlanXO
{
  public Integer id;

  public String repository;

  public String blobStore;

  public String state;

  public Date started;

  public Date created;

  public Map<String, String> configuration;
}
