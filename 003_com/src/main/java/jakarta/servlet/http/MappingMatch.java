/*
 * Five constants naming the kinds of match returned by getMappingMatch.
 */
package jakarta.servlet.http;

@Deprecated
public enum MappingMatch {
  CONTEXT_ROOT,
  DEFAULT,
  EXACT,
  EXTENSION,
  PATH;

  private MappingMatch() {
  }
}
