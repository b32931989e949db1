/*
 * Holds the JSON body describing one package release, with an id, a version and a single
 * source-archive resource carrying the checksum. Gson writes only the fields marked with
 * SerializedName names; name and scope are transient and stay out of the JSON.
 */
package com.telralix.nexus.repository.swift.internal.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SwiftMetadataModel {

  @SerializedName("id")
  private final String id;
  
  @SerializedName("version")
  private final String version;
  
  @SerializedName("resources")
  private final List<Resource> resources;
  
  /**
   * Transient fields are skipped by Gson, so they are lost when this object is serialized and read
   * back.
   */
  private final transient String name;
  private final transient String scope;

  public SwiftMetadataModel(String name, String version, String scope, String checksum) {
    this.name = name;
    this.version = version;
    this.scope = scope;
    // For example, scope "apple" and name "Foo" give "apple.Foo"; a null or empty scope leaves
    // just "Foo".
    this.id = scope != null && !scope.isEmpty() ? scope + "." + name : name;
    // List.of makes the list unmodifiable, and its single entry always has type "application/zip"
    // and name "source-archive".
    this.resources = List.of(new Resource("application/zip", checksum, "source-archive"));
  }

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

  public String getName() {
    return name;
  }

  public String getScope() {
    return scope;
  }

  public static class Resource {
    
    @SerializedName("type")
    private final String type;
    
    @SerializedName("checksum")
    private final String checksum;
    
    @SerializedName("name")
    private final String name;

    public Resource(String type, String checksum, String name) {
      this.type = type;
      this.checksum = checksum;
      this.name = name;
    }

    public String getType() {
      return type;
    }

    public String getChecksum() {
      return checksum;
    }

    public String getName() {
      return name;
    }
  }
}
