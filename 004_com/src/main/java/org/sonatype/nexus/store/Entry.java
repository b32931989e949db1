package org.sonatype.nexus.store;

/**
 * Store 中保存的条目。
 * Content 使用 Object 保存，即保存内容本身。
 */
public interface Entry
{
  /**
   * Returns the id of this entry.
   */
  String getId();

  /**
   * Returns the content of this entry.
   */
  Object getContent();
}
