package com.telralix.nexus.procurement.treeview;

/**
 * Procurement tree view node states.
 */
public enum ProcurementTreeNodeState
{
  /**
   * A rule matching that component approves it.
   */
  APPROVED,

  /**
   * A rule matching that component disapproves it.
   */
  DISAPPROVED,

  /**
   * No rule matches that component.
   */
  NO_RULE,

  /**
   * Rules match that component but neither approve nor disapprove it.
   */
  RUNTIME
}
