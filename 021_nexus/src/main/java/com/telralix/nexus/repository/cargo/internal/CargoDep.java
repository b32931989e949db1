package com.telralix.nexus.repository.cargo.internal;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One dependency of a sparse index line, as cargo reads it. Keys this class does not name (such as "package" of
 * a renamed dependency) are kept as read and written back.
 */
public class CargoDep
{
  public String name;

  public String req;

  public List<String> features;

  public boolean optional;

  @JsonProperty("default_features")
  public boolean defaultFeatures;

  public String target;

  public String kind;

  public String registry;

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
