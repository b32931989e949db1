package com.telralix.nexus.reconcile;

/**
 * State of a reconcile plan or of one of its detail records.
 */
public enum PlanState
{
  /**
   * Created, waits until it is named for execution.
   */
  PLANNED,

  /**
   * Ready to be run by the next execute task.
   */
  EXECUTE,

  /**
   * The execute task has begun working on it.
   */
  STARTED,

  EXECUTED,

  /**
   * A detail whose action threw.
   */
  FAILED
}
