package com.telralix.nexus.migration.repository;

import java.util.List;

import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.client.xo.ChangeEntryXO;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;

/**
 * Brings the changes the agent recorded of one repository of the older server into the repository of this server.
 */
public interface RepositoryMigrator
{
  void init(MigrationAssistant assistant, Repository repository, IngestMethod ingestMethod);

  Repository getRepository();

  IngestMethod getIngestMethod();

  void processChange(ChangeEntryXO change) throws Exception;

  String calculatePath(ChangeEntryXO change);

  List<HashAlgorithm> getRequiredHashAlgorithms();
}
