// Stand-in for the scanner's NpmDependencies (outside scanner library): a project and its dependency tree as JSON.
package com.telralix.insight.scan.manifest;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class NpmDependencies
{
  public String name;

  public String version;

  public Collection<NpmDependency> dependencies;

  /**
   * Writes {"name", "version", "dependencies": [{"packageId", "version", "dependencies": [...]}]}. A package that
   * already appears on the path from the root is written without its children, so cycles end.
   */
  public static class NpmDependenciesSerializer
  {
    public JsonObject serialize(final NpmDependencies src) {
      JsonObject root = new JsonObject();
      root.addProperty("name", src.name);
      root.addProperty("version", src.version);
      root.add("dependencies", serialize(src.dependencies, new HashSet<>()));
      return root;
    }

    private JsonArray serialize(final Collection<NpmDependency> dependencies, final Set<NpmDependency> path) {
      JsonArray array = new JsonArray();
      if (dependencies != null) {
        for (NpmDependency dependency : dependencies) {
          if (dependency == null) {
            continue;
          }
          JsonObject json = new JsonObject();
          json.addProperty("packageId", dependency.packageId);
          json.addProperty("version", dependency.version);
          if (path.add(dependency)) {
            json.add("dependencies", serialize(dependency.dependencies, path));
            path.remove(dependency);
          }
          array.add(json);
        }
      }
      return array;
    }
  }
}
