/*
 * Stand-in for the host's configuration tables: the DAO of the one table that holds what the host keeps, as JSON
 * documents by kind and id (see DocumentStore).
 */
package org.sonatype.nexus.datastore;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.DataAccess;

public interface DocumentDAO
    extends DataAccess
{
  /**
   * The documents of the kind, in the order they were first saved.
   */
  List<Document> browse(@Param("kind") String kind);

  void create(@Param("kind") String kind, @Param("id") String id, @Param("document") String document);

  int update(@Param("kind") String kind, @Param("id") String id, @Param("document") String document);

  int delete(@Param("kind") String kind, @Param("id") String id);

  /**
   * A stored document: its id and its JSON.
   */
  class Document
  {
    private String id;

    private String document;

    public String getId() {
      return id;
    }

    public void setId(final String id) {
      this.id = id;
    }

    public String getDocument() {
      return document;
    }

    public void setDocument(final String document) {
      this.document = document;
    }
  }
}
