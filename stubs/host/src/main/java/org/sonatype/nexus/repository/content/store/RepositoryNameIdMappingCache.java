/*
 * Stand-in for the host's content store: the ids of repositories in their format's content tables, by name,
 * kept once looked up.
 */
package org.sonatype.nexus.repository.content.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;

@Component
public class RepositoryNameIdMappingCache
{
  private final DataSessionSupplier sessionSupplier;

  private final Map<String, Map<String, Integer>> idsByFormat = new ConcurrentHashMap<>();

  public RepositoryNameIdMappingCache(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = sessionSupplier;
  }

  /**
   * The content repository ids of the named repositories of the format (names without content are left out).
   */
  public Map<Integer, String> getRepositoryNameIds(final List<String> repositoryNames, final String format) {
    checkArgument(format.matches("[a-z0-9_]+"), "Invalid format %s", format);
    Map<String, Integer> ids = idsByFormat.computeIfAbsent(format, f -> new ConcurrentHashMap<>());
    List<String> missing = repositoryNames.stream().filter(name -> !ids.containsKey(name)).toList();
    if (!missing.isEmpty()) {
      ids.putAll(lookUp(format, missing));
    }
    Map<Integer, String> nameIds = new HashMap<>();
    repositoryNames.stream().filter(ids::containsKey).forEach(name -> nameIds.put(ids.get(name), name));
    return nameIds;
  }

  private Map<String, Integer> lookUp(final String format, final List<String> names) {
    String sql = "SELECT repository_id, config_repository_id FROM " + format + "_content_repository"
        + " WHERE config_repository_id IN (" + String.join(",", Collections.nCopies(names.size(), "?")) + ")";
    Map<String, Integer> found = new HashMap<>();
    try (Connection connection = sessionSupplier.openConnection("nexus");
         PreparedStatement select = connection.prepareStatement(sql)) {
      for (int i = 0; i < names.size(); i++) {
        select.setString(i + 1, names.get(i));
      }
      try (ResultSet rows = select.executeQuery()) {
        while (rows.next()) {
          found.put(rows.getString(2), rows.getInt(1));
        }
      }
    }
    catch (SQLException e) {
      throw new IllegalStateException("Repository ids of format " + format + " not read", e);
    }
    return found;
  }
}
