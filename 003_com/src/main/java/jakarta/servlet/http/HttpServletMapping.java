/*
 * Read-only description of a request's servlet match: value, pattern, name, kind.
 */
package jakarta.servlet.http;

@Deprecated
public interface HttpServletMapping {

  String getMatchValue();

  String getPattern();

  String getServletName();

  MappingMatch getMappingMatch();
}
