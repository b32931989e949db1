package com.telralix.nexus.repository.cargo.internal;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One line of a sparse index file: one version of a crate. Keys this class does not name (such as "v",
 * "features2" or "rust_version") are kept as read and written back.
 */
public class CargoManifest
{
  public String name;

  public String vers;

  public List<CargoDep> deps;

  public String cksum;

  public Map<String, List<String>> features;

  public boolean yanked;

  public String links;

  private final Map<String, Object> other = new LinkedHashMap<>();

  @JsonAnySetter
  public void setOther(final String key, final Object value) {
    other.put(key, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getOther() {
    return other;
  }
}
