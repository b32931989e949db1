/*
 * Stand-in for the outside RDF index library: statements grouped by subject.
 */
package com.telralix.index.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;
import com.telralix.index.base.checksum.SubjectChecksum;

public class SubjectKnowledge
{
  private final Map<String, Resource> subjects = new LinkedHashMap<>();

  private final Map<String, List<Statement>> statements = new LinkedHashMap<>();

  public SubjectKnowledge(final Collection<Statement> statements) {
    for (Statement statement : statements) {
      String key = statement.subject().stringValue();
      subjects.putIfAbsent(key, statement.subject());
      this.statements.computeIfAbsent(key, k -> new ArrayList<>()).add(statement);
    }
  }

  public Collection<Resource> subjects() {
    return subjects.values();
  }

  public boolean contains(final Resource subject) {
    return subjects.containsKey(subject.stringValue());
  }

  /**
   * Empty when nothing is known about the subject.
   */
  public List<Statement> statements(final Resource subject) {
    return statements.getOrDefault(subject.stringValue(), new ArrayList<>());
  }

  /**
   * Per subject, a SHA-1 of its statements (their order aside).
   */
  public List<SubjectChecksum> checksums() {
    List<SubjectChecksum> result = new ArrayList<>();
    for (Resource subject : subjects()) {
      Set<String> lines = new TreeSet<>();
      for (Statement statement : statements(subject)) {
        lines.add(statement.predicate().stringValue() + ' ' + statement.value().stringValue());
      }
      result.add(new SubjectChecksum(subject, sha1(String.join("\n", lines))));
    }
    return result;
  }

  private static String sha1(final String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
