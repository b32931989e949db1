/*
 * Public-field transfer object for a plan together with its detail rows, a string-keyed
 * configuration and a continuation token string.
 */
package com.telralix.nexus.reconcile.datastore.rest;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReconcilePlanWithDetailsXO
{
  public Integer id;

  public String repository;

  public String state;

  public Date created;

  public Map<String, String> configuration;

  public List<ReconcilePlanDetailsXO> details;

  public String continuationToken;
}
