/*
 * Validates and holds the parts of a repository URL (scheme, host, port, optional context,
 * namespace, project) and rebuilds a canonical URI from them. Every constructor chain ends in the
 * six-argument constructor, which runs each part through checkArgument with its predicates; the
 * string and URI constructors first let a ProjectUrlParser split the URI. Subclasses supply the
 * SCM name and example formats used in error messages. The path is built as
 * /context/namespace/project/ and passed to canonicalize for getCanonicalUrl, getUrl and toString,
 * while pathMatches compares that path against a glob.
 */
package com.telralix.nexus.scm.api.dto;

import com.telralix.nexus.scm.InvalidRepositoryUrlException;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.api.model.ProjectUrlParser;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseProjectUrl
    implements ProjectUrl
{
  private static class BannedCharsPredicate
      extends UrlValidationPredicate
  {
    /**
     * Checked against the percent-decoded segment, so an encoded form such as %3B for ';' is also
     * refused.
     */
    static final String BANNED_REPO_URL_CHARS = ";$!*&|()[]<>";

    @Override
    public boolean test(final String urlPart) {
      // When the SKIP_BANNED_REPO_URL_CHARS environment variable reads "true" in any case, every
      // segment passes; an unset variable parses as false, so the check runs. The variable is read
      // again on each test call.
      boolean skipBannedCharsCheck = Boolean.parseBoolean(System.getenv("SKIP_BANNED_REPO_URL_CHARS"));
      return skipBannedCharsCheck||!StringUtils.containsAny(urlPart, BANNED_REPO_URL_CHARS);
    }

    @Override
    public String getErrorMessage() {
      return "Project URL cannot contain any of the characters: " + BANNED_REPO_URL_CHARS;
    }
  }

  /**
   * Non-static so its error message can call the subclass's getScmName and getScmUrlExamples; it
   * only rejects empty segments, because null segments return early in checkArgument.
   */
  private class MissingSegmentPredicate
      extends UrlValidationPredicate
  {
    @Override
    public boolean test(final String propertyDescription) {
      return !propertyDescription.isEmpty();
    }

    @Override
    public String getErrorMessage() {
      return "Project URL not in expected format. " + getScmName() + " is expecting format " + getScmUrlExamples();
    }
  }

  private static final UrlValidationPredicate bannedCharsPredicate = new BannedCharsPredicate();

  private final String scheme;

  private final String host;

  private final String namespace;

  private final String project;

  private final int port;

  private final String context;

  /**
   * Scheme, host, namespace and project must be non-empty; namespace, project and context must not
   * hold banned characters. A null part skips all checks and is stored as null, and the port is
   * stored unchecked.
   */
  public BaseProjectUrl(final String scheme, final String host, final int port, final String namespace, final String project, final String context) {
    this.scheme = checkArgument(scheme, new MissingSegmentPredicate());
    this.host = checkArgument(host, new MissingSegmentPredicate());
    this.port = port;
    this.namespace = checkArgument(namespace, new MissingSegmentPredicate(), bannedCharsPredicate);
    this.project = checkArgument(project, new MissingSegmentPredicate(), bannedCharsPredicate);
    this.context = checkArgument(context, bannedCharsPredicate);
  }

  public BaseProjectUrl(final String scheme, final String host, final int port, final String namespace, final String project) {
    this(scheme, host, port, namespace, project, null);
  }

  /**
   * Port -1 means no port, so toBaseUrl and the canonical URI leave it out.
   */
  public BaseProjectUrl(final String scheme, final String host, final String namespace, final String project) {
    this(scheme, host, -1, namespace, project);
  }

  /**
   * The project string is used as the whole path: it is canonicalized with scheme, host and port,
   * and the resulting URI is then split again by the parser.
   */
  protected BaseProjectUrl(final String scheme, final String host, final int port, final String project, final ProjectUrlParser utils) {
    this(canonicalize(scheme, host, port, project), utils);
  }

  protected BaseProjectUrl(final String scheme, final String host, final String project, final ProjectUrlParser utils) {
    this(scheme, host, -1, project, utils);
  }

  protected BaseProjectUrl(final URI url, final ProjectUrlParser parser) {
    this(parser.parseScheme(url), parser.parseHost(url),
        parser.parsePort(url), parser.parseNamespace(url), parser.parseProject(url), parser.parseContext(url));
  }

  protected BaseProjectUrl(final String url, final ProjectUrlParser parser) {
    this(createProjectUri(url), parser);
  }

  private static URI createProjectUri(final String url) {
    try {
      return URI.create(url);
    }
    catch (IllegalArgumentException invalidUrl) {
      // Turns a URL syntax error into the repository-URL exception, keeping the original as the
      // cause.
      throw new InvalidRepositoryUrlException("Invalid project URL. " + invalidUrl.getMessage(), invalidUrl);
    }
  }

  protected abstract String getScmName();

  protected abstract String getScmUrlExamples();

  @Override
  public String getScheme() {
    return scheme;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
  public String getNamespace() {
    return namespace;
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public String getContext() {
    return context;
  }

  @Override
  public String getPath() {
    // Prefix and suffix are both '/': context "scm", namespace "team", project "repo" give
    // "/scm/team/repo/"; without a context the result is "/team/repo/".
    final StringJoiner stringJoiner = new StringJoiner("/", "/", "/");

    if (context != null && !context.isEmpty()) {
      stringJoiner.add(context);
    }

    return stringJoiner.add(namespace).add(project).toString();
  }

  @Override
  public URI getCanonicalUrl() {
    return canonicalize(scheme, host, port, getPath());
  }

  /**
   * Builds a canonical URI representation given the url segments
   *
   * @throws IllegalArgumentException if path is invalid
   */
  private static URI canonicalize(final String scheme, final String host, final int port, final String path) {
    try {
      // Resolving against "/" makes the path absolute and normalizes it, so "team/repo/" becomes
      // "/team/repo/"; a port of -1 is left out of the URI.
      return new URI(scheme, null, host, port, URI.create("/").resolve(path).toString(), null, null);
    }
    catch (final URISyntaxException e) {
      // Segments that were parsed successfully are expected to form a valid URI,
      // so a failure here means the internal state is broken.
      throw new IllegalStateException("ProjectUrl internal state is invalid.", e);
    }
  }

  @Override
  public String toString() {
    return getUrl();
  }

  @Override
  public String getUrl() {
    return getCanonicalUrl().toString();
  }

  /**
   * Percent-decodes the value only for validation and returns the original text, so "a%3Bb" is
   * checked as "a;b" and fails the banned-characters rule. Predicates run in order, and the first
   * failure throws with its message.
   */
  private static String checkArgument(final String property, final UrlValidationPredicate... propertyDescription) {
    if (property == null) {
      return null;
    }

    String decodedProperty;
    try {
      decodedProperty = URLDecoder.decode(property, StandardCharsets.UTF_8.toString());
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e); // can't happen
    }

    for (final UrlValidationPredicate predicate : propertyDescription) {
      if (predicate.negate().test(decodedProperty)) {
        throw new InvalidRepositoryUrlException("Invalid project URL. " + predicate.getErrorMessage() + ".");
      }
    }
    return property;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final BaseProjectUrl that = (BaseProjectUrl) o;
    // Context is not compared, so URLs that differ only in context are equal and hash alike.
    return Objects.equals(scheme, that.scheme) &&
        Objects.equals(host, that.host) &&
        Objects.equals(port, that.port) &&
        Objects.equals(namespace, that.namespace) &&
        Objects.equals(project, that.project);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scheme, host, port, namespace, project);
  }

  @Override
  public boolean pathMatches(final String pathMatcher) {

    final String[] ownerRepo = pathMatcher.split("/");

    if (ownerRepo.length != 3) {
      throw new IllegalArgumentException(
          String.format("Given path '%s' does match expected format '/account/repository/'", pathMatcher));
    }

    // Builds a two-segment glob, where '*' does not cross '/'; a path with a context has three
    // segments and does not match it.
    PathMatcher m = FileSystems.getDefault().getPathMatcher(String.format("glob:/%s/%s", ownerRepo[1], ownerRepo[2]));

    return m.matches(Paths.get(getPath()));
  }
}
