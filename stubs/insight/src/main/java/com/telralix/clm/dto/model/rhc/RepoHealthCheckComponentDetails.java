// Stand-in for the policy server client's data model: the health data of one component (its identifier, hash, age, popularity and security and licence findings).
package com.telralix.clm.dto.model.rhc;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RepoHealthCheckComponentDetails
{
  public String hash;

  public Map<String, String> coordinates;

  public Long catalogDate;

  public Integer popularity;

  public List<String> securityIssues;

  public List<String> licenseThreats;
}
