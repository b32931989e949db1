// Stand-in for the policy server client's data model: an application of the policy server, by its name.
package com.telralix.clm.dto.model.application;

public class ApplicationSummary
{
  private String name;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }
}
