/*
 * Stand-in for the host's matchers: takes requests whose path fits a token template; the tokens' values are
 * kept in the context as TokenMatcher.State.
 */
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.Map;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;

public class TokenMatcher
    implements Matcher
{
  public interface State
  {
    String pattern();

    Map<String, String> getTokens();
  }

  private final String template;

  private final TokenParser parser;

  public TokenMatcher(final String template) {
    this.template = template;
    this.parser = new TokenParser(template);
  }

  @Override
  public boolean matches(final Context context) {
    Map<String, String> tokens = parser.parse(context.getRequest().getPath());
    if (tokens == null) {
      return false;
    }
    context.getAttributes().set(State.class, new State()
    {
      @Override
      public String pattern() {
        return template;
      }

      @Override
      public Map<String, String> getTokens() {
        return tokens;
      }
    });
    return true;
  }
}
