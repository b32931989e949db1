// Stand-in for the policy server's Action DTO (outside policy-server client library).
package com.telralix.clm.dto.model.policy;

public class Action
{
  private String actionTypeId;

  private String target;

  private String targetType;

  public Action() {
  }

  public Action(final String actionTypeId) {
    this.actionTypeId = actionTypeId;
  }

  public Action(final String actionTypeId, final String target) {
    this.actionTypeId = actionTypeId;
    this.target = target;
  }

  public String getActionTypeId() {
    return actionTypeId;
  }

  public String getTarget() {
    return target;
  }

  public String getTargetType() {
    return targetType;
  }

  public void setTargetType(final String targetType) {
    this.targetType = targetType;
  }
}
