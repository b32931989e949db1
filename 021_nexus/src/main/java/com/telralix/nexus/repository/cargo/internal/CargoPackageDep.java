/*
 * Holds one dependency entry as read from JSON and turns a list of such entries into CargoDep
 * objects.
 */
package com.telralix.nexus.repository.cargo.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Unknown JSON keys are skipped, so extra fields in the input do not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CargoPackageDep
{
  public String name;
  @JsonProperty("version_req")
  public String versionReq;
  public List<String> features;
  public boolean optional;
  @JsonProperty("default_features")
  public boolean defaultFeatures;
  public String target;
  public String kind;
  public String registry;

  /**
   * Copies each entry field by field and keeps list order; versionReq becomes req, and the
   * features list is shared by reference, not copied. A null list throws on stream().
   */
  public static List<CargoDep> toCargoDeps(List<CargoPackageDep> deps) {
    return deps.stream().map(dep -> {
      CargoDep cargoDep = new CargoDep();
      cargoDep.name = dep.name;
      cargoDep.req = dep.versionReq;
      cargoDep.optional = dep.optional;
      cargoDep.target = dep.target;
      cargoDep.defaultFeatures = dep.defaultFeatures;
      cargoDep.kind = dep.kind;
      cargoDep.features = dep.features;
      cargoDep.registry = dep.registry;
      return cargoDep;
    }).collect(Collectors.toList());
  }
}
