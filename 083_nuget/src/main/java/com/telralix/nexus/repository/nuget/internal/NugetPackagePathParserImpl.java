/*
 * Parses a repository path of the exact shape id/version into package coordinates, returning null
 * for any other shape; it is the nuget-qualified singleton parser.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackagePathParser;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Component
@Qualifier("nuget")
public class NugetPackagePathParserImpl
    implements NugetPackagePathParser
{
  private static final Splitter SPLITTER = Splitter.on('/');

  @Override
  public NugetPackageCoords parsePath(final String path) {
    Preconditions.checkNotNull(path);

    String pathWithoutLeadingSlash = path;

    // Only one leading slash is removed, so //Foo/1.0 becomes /Foo/1.0 and splits into three
    // parts, which is rejected.
    if (path.startsWith("/")) {
      pathWithoutLeadingSlash = path.substring(1);
    }

    // Splitter keeps empty strings, so Foo/1.0/ yields three parts and fails the size check below.
    List<String> parts = Lists.newArrayList(SPLITTER.split(pathWithoutLeadingSlash));

    if (parts.size() == 2) {
      String id = parts.get(0);
      String version = parts.get(1);

      // Two parts can still hold an empty segment: /Foo/ gives Foo and an empty version, and the
      // path is rejected.
      if (!id.isEmpty() && !version.isEmpty()) {
        return new NugetPackageCoords(id, version);
      }
    }

    // Null signals an unparseable path, while a null argument throws a NullPointerException from
    // checkNotNull instead.
    return null;
  }
}
