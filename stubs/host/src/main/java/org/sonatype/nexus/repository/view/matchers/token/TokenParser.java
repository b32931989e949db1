/*
 * Stand-in for the host's path templates: "/{name}/{version}.zip" or "/{path:.+}" (a token is one segment unless
 * it gives its own pattern, in which a doubled backslash stands for one); parses a path into the tokens' values.
 */
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class TokenParser
{
  private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9_]*)(?::((?:[^{}]|\\{[^{}]*\\})+))?\\}");

  private final Pattern pattern;

  private final List<String> names = new ArrayList<>();

  public TokenParser(final String template) {
    StringBuilder regex = new StringBuilder();
    java.util.regex.Matcher token = TOKEN.matcher(template);
    int last = 0;
    while (token.find()) {
      regex.append(quote(template.substring(last, token.start())));
      names.add(token.group(1));
      // group names may not hold '_', so a token's group is named by its place
      regex.append("(?<t").append(names.size() - 1).append('>')
          .append(token.group(2) != null ? token.group(2).replace("\\\\", "\\") : "[^/]+").append(')');
      last = token.end();
    }
    regex.append(quote(template.substring(last)));
    this.pattern = Pattern.compile(regex.toString());
  }

  private static String quote(final String literal) {
    return literal.isEmpty() ? "" : Pattern.quote(literal);
  }

  /**
   * The tokens' values, or null when the path does not fit the template.
   */
  @Nullable
  public Map<String, String> parse(final String path) {
    java.util.regex.Matcher matcher = pattern.matcher(path);
    if (!matcher.matches()) {
      return null;
    }
    Map<String, String> tokens = new LinkedHashMap<>();
    for (int i = 0; i < names.size(); i++) {
      tokens.put(names.get(i), matcher.group("t" + i));
    }
    return tokens;
  }
}
