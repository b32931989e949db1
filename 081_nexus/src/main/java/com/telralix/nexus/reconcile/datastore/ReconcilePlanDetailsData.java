/*
 * Holds one detail row of a reconcile plan as a mutable bean read and written by the DAO behind
 * ReconcilePlanStoreImpl. It is tied to its plan by planId, and the store deletes, counts and
 * moves these rows by plan and by their own state. Unlike the plan's configuration, the properties
 * map has no default, and it travels as one text value through getPropertiesText and
 * setPropertiesText via PropertiesText.
 */
package com.telralix.nexus.reconcile.datastore;

import java.time.OffsetDateTime;
import java.util.Map;

import com.telralix.nexus.reconcile.Action;
import com.telralix.nexus.reconcile.PlanState;
import com.telralix.nexus.reconcile.Type;

/**
 * One planned action of a reconcile plan: the blob, the asset path, what is wrong and what is to be done.
 */
public class ReconcilePlanDetailsData
{
  private Integer id;

  /**
   * Links the detail to ReconcilePlanData's id. removePlan, cleanUpOlderThen and
   * deleteAllNotExecuted delete details by their plans before the plans themselves.
   */
  private Integer planId;

  private String blobId;

  private OffsetDateTime datePathRef;

  private String path;

  private Type type;

  private Action action;

  /**
   * Kept apart from the plan's state. resetReconcilePlansWithDetailsToPlannedState moves only
   * FAILED details back to PLANNED, and browseDetails and countDetails select rows by this value.
   */
  private PlanState state;

  /**
   * A primitive, so it reads false until set.
   */
  private boolean attributesFromCopiedBlob;

  /**
   * No default, so getPropertiesText on a fresh detail hands null to PropertiesText.write.
   */
  private Map<String, String> properties;

  public Integer getId() {
    return id;
  }

  public void setId(final Integer id) {
    this.id = id;
  }

  public Integer getPlanId() {
    return planId;
  }

  public void setPlanId(final Integer planId) {
    this.planId = planId;
  }

  public String getBlobId() {
    return blobId;
  }

  public void setBlobId(final String blobId) {
    this.blobId = blobId;
  }

  public OffsetDateTime getDatePathRef() {
    return datePathRef;
  }

  public void setDatePathRef(final OffsetDateTime datePathRef) {
    this.datePathRef = datePathRef;
  }

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public Type getType() {
    return type;
  }

  public void setType(final Type type) {
    this.type = type;
  }

  public Action getAction() {
    return action;
  }

  public void setAction(final Action action) {
    this.action = action;
  }

  public PlanState getState() {
    return state;
  }

  public void setState(final PlanState state) {
    this.state = state;
  }

  public boolean isAttributesFromCopiedBlob() {
    return attributesFromCopiedBlob;
  }

  public void setAttributesFromCopiedBlob(final boolean attributesFromCopiedBlob) {
    this.attributesFromCopiedBlob = attributesFromCopiedBlob;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(final Map<String, String> properties) {
    this.properties = properties;
  }

  /**
   * The properties as stored in their column.
   */
  public String getPropertiesText() {
    return PropertiesText.write(properties);
  }

  public void setPropertiesText(final String text) {
    // Whatever PropertiesText parses becomes the whole property map; nothing of the earlier map is
    // kept.
    this.properties = PropertiesText.read(text);
  }

  @Override
  public String toString() {
    // Omits the id, the date reference, the copied-blob flag and the properties.
    return "ReconcilePlanDetailsData{planId=" + planId + ", blobId=" + blobId + ", path=" + path + ", type=" + type +
        ", action=" + action + ", state=" + state + "}";
  }
}
