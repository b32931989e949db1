package com.telralix.nexus.api.rest.selfhosted.clm.model;

import io.swagger.annotations.ApiModelProperty;

/**
 * The outcome of a check of the IQ server connection: whether it worked, and why (or what was found).
 */
public class IqConnectionVerificationXo
{
  @ApiModelProperty("Whether the connection to the IQ server works")
  private final boolean success;

  @ApiModelProperty("Why it failed, or what the IQ server answered")
  private final String reason;

  public IqConnectionVerificationXo(final boolean success, final String reason) {
    this.success = success;
    this.reason = reason;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getReason() {
    return reason;
  }
}
