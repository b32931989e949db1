/*
 * Stand-in for the host's matchers: takes requests whose path fits a token template; the tokens' values are
 * kept in the context as TokenMatcher.State.
 */
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.Map;
import java.util.Optional;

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

  /**
   * The tokens of the path when it matches the template.
   */
  public Optional<State> match(final String path) {
    Map<String, String> tokens = parser.parse(path);
    return Optional.ofNullable(tokens).map(this::state);
  }

  private State state(final Map<String, String> tokens) {
    return new State()
    {
      @Override
      public String pattern() {
        return template;
      }

      @Override
      public Map<String, String> getTokens() {
        return tokens;
      }
    };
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
