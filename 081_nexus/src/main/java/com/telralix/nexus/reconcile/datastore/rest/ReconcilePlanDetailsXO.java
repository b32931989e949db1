/*
 * Public-field transfer object for one plan detail row, tied to its plan by planId, with action
 * and state held as strings.
 */
package com.telralix.nexus.reconcile.datastore.rest;

public class ReconcilePlanDetailsXO
{
  public Integer id;
  public Integer planId;
  public String blobId;
  public String repository;
  public String datePathRef;
  public String path;
  public String action;
  public String state;
  public String reason;
  public String assetName;
}
