package com.telralix.nexus.migration.config.ingesters;

import java.util.Map;
import java.util.Set;

/**
 * Formats found in FORMAT_MAPPING are renamed and accepted without being checked against
 * VALID_FORMATS.
 */
public interface RepositoryTargetIngester {
  String NAME = "repository.targets";

  void ingest();

  // format mapping from source format to target format
  static final Map<String, String> FORMAT_MAPPING = Map.of(
      "site", "raw"
  );

  // valid formats for repo target
  static final Set<String> VALID_FORMATS = Set.of(
      "any", "maven2", "npm", "nuget", "rubygems"
  );
}
