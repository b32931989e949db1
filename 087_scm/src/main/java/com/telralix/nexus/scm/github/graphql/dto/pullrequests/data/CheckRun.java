/*
 * One check run: its name, status text and required flag.
 */
package com.telralix.nexus.scm.github.graphql.dto.pullrequests.data;

public class CheckRun
{

  public String name;

  public String status;

  public boolean isRequired;
}
