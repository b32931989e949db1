package org.sonatype.nexus.store;

import java.io.IOException;
import java.util.Collection;

/**
 * 持久化 {@link Entry} 的存储抽象，按 id 存取条目。
 */
public interface Store
{
  /**
   * Get entry with given id.
   */
  Entry getEntry(String id) throws IOException;

  /**
   * Returns all entries.
   */
  Collection<Entry> getEntries() throws IOException;

  /**
   * Adds an entry to the store.
   */
  void addEntry(Entry entry) throws IOException;

  /**
   * Update / store an entry with stored entry with the same id.
   */
  void updateEntry(Entry entry) throws IOException;

  /**
   * Remove entry with given id.
   */
  void removeEntry(String id) throws IOException;
}
