/*
 * Stand-in for the older host's tasks: a part the repair/update index tasks hand their work to.
 */
package org.sonatype.nexus.tasks;

public interface ReindexTaskHandler
{
  /**
   * From the path down, in every repository; full: rebuild rather than update.
   */
  void reindexAllRepositories(String path, boolean fullReindex) throws Exception;

  void reindexRepository(String repositoryId, String path, boolean fullReindex) throws Exception;
}
