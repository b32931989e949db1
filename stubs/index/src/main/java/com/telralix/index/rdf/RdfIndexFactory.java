/*
 * Stand-in for the outside RDF index library: makes indexes kept in memory and saved as Turtle in their directory.
 */
package com.telralix.index.rdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.index.api.Index;
import com.telralix.index.api.Indexer;
import com.telralix.index.api.IndexerException;
import com.telralix.index.api.Query;
import com.telralix.index.api.Searcher;
import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.ContentPublisher;
import com.telralix.index.base.ModelBuilder;
import com.telralix.index.base.SubjectKnowledge;
import com.telralix.index.base.rdf.RdfParser;
import com.telralix.index.base.rdf.RdfWriter;

@Named
@Singleton
public class RdfIndexFactory
{
  private static final String FILE_NAME = "index.ttl";

  /**
   * An index loaded from the directory's file, when there is one.
   */
  public Index createIndex(final Resource indexerId, final Resource searcherId, final String description,
                           final File directory)
      throws IOException
  {
    Store store = new Store(new File(directory, FILE_NAME));
    return new Index()
    {
      private final Indexer indexer = new StoreIndexer(ModelBuilder.resource(indexerId), store);

      private final Searcher searcher = new StoreSearcher(ModelBuilder.resource(searcherId), description, store);

      @Override
      public Indexer indexer() {
        return indexer;
      }

      @Override
      public Searcher searcher() {
        return searcher;
      }
    };
  }

  private static class Store
  {
    private final File file;

    private final Set<Statement> statements = new LinkedHashSet<>();

    Store(final File file) throws IOException {
      this.file = file;
      if (file.isFile()) {
        try (InputStream in = new FileInputStream(file)) {
          statements.addAll(RdfParser.fromTurtle(in, "urn:index#"));
        }
      }
    }

    synchronized List<Statement> snapshot() {
      return new ArrayList<>(statements);
    }

    synchronized void change(final Collection<? extends Statement> added,
                             final java.util.function.Predicate<Statement> removed)
        throws IndexerException
    {
      statements.removeIf(removed);
      statements.addAll(added);
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        RdfWriter.toTurtle(statements, out);
      }
      catch (IOException e) {
        throw new IndexerException("Cannot save index " + file, e);
      }
    }
  }

  private static class StoreIndexer
      implements Indexer, ContentPublisher
  {
    private final Resource identity;

    private final Store store;

    StoreIndexer(final Resource identity, final Store store) {
      this.identity = identity;
      this.store = store;
    }

    @Override
    public Resource identity() {
      return identity;
    }

    @Override
    public void dispose() {
    }

    @Override
    public Indexer index(final Statement... statements) throws IndexerException {
      return index(Arrays.asList(statements));
    }

    @Override
    public Indexer index(final Collection<? extends Statement> statements) throws IndexerException {
      store.change(statements, statement -> false);
      return this;
    }

    @Override
    public Indexer remove(final Statement... statements) throws IndexerException {
      return remove(Arrays.asList(statements));
    }

    @Override
    public Indexer remove(final Collection<? extends Statement> statements) throws IndexerException {
      store.change(new ArrayList<Statement>(), statements::contains);
      return this;
    }

    @Override
    public Indexer removeAll(final Resource... subjects) throws IndexerException {
      return removeAll(Arrays.asList(subjects));
    }

    @Override
    public Indexer removeAll(final Collection<Resource> subjects) throws IndexerException {
      store.change(new ArrayList<Statement>(), statement -> subjects.contains(statement.subject()));
      return this;
    }

    @Override
    public Indexer removeContext(final Resource... contexts) throws IndexerException {
      return removeContext(Arrays.asList(contexts));
    }

    @Override
    public Indexer removeContext(final Collection<Resource> contexts) throws IndexerException {
      store.change(new ArrayList<Statement>(),
          statement -> statement.context() != null && contexts.contains(statement.context()));
      return this;
    }

    @Override
    public Indexer clear() throws IndexerException {
      store.change(new ArrayList<Statement>(), statement -> true);
      return this;
    }

    @Override
    public void writeContent(final Writer writer) throws IOException {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      RdfWriter.toTurtle(store.snapshot(), out);
      writer.write(out.toString(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
      return identity.stringValue();
    }
  }

  private static class StoreSearcher
      implements Searcher
  {
    private final Resource identity;

    private final String description;

    private final Store store;

    StoreSearcher(final Resource identity, final String description, final Store store) {
      this.identity = identity;
      this.description = description;
      this.store = store;
    }

    @Override
    public Resource identity() {
      return identity;
    }

    @Override
    public String description() {
      return description;
    }

    @Override
    public void dispose() {
    }

    @Override
    public Query search(final Condition condition) {
      return () -> {
        SubjectKnowledge knowledge = new SubjectKnowledge(store.snapshot());
        List<Statement> result = new ArrayList<>();
        for (Resource subject : knowledge.subjects()) {
          if (condition == null || condition.accepts(subject, knowledge.statements(subject))) {
            result.addAll(knowledge.statements(subject));
          }
        }
        return result;
      };
    }
  }
}
