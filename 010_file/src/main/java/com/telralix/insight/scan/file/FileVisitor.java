package com.telralix.insight.scan.file;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Visits the files of a scan; resource names matching one of the exclusion patterns are left out.
 */
public class FileVisitor
{
  final Logger log;

  private final List<Pattern> excludes;

  /**
   * @param excludes regular expressions; a name in which one of them is found is not included
   */
  public FileVisitor(final Logger log, final Collection<String> excludes) {
    this.log = log;
    this.excludes = excludes.stream().map(Pattern::compile).collect(Collectors.toList());
  }

  public boolean includeResourceName(final String name) {
    return excludes.stream().noneMatch(pattern -> pattern.matcher(name).find());
  }
}
