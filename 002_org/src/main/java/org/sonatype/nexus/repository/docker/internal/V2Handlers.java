package org.sonatype.nexus.repository.docker.internal;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

/**
 * Reading the tokens of a matched registry V2 path: the image name ("name"), the reference ("reference", a tag
 * or a digest) or digest ("digest").
 */
public final class V2Handlers
{
  private static final Pattern NAME = Pattern.compile("[a-z0-9]+(?:[._-][a-z0-9]+)*(?:/[a-z0-9]+(?:[._-][a-z0-9]+)*)*");

  private static final Pattern TAG = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}");

  private V2Handlers() {
  }

  public static TokenMatcher.State matcherState(final Context context) {
    return context.getAttributes().require(TokenMatcher.State.class);
  }

  public static String requireName(final TokenMatcher.State state) {
    return requireName(state, true);
  }

  /**
   * The image name; when validated, one not of registry form is refused.
   */
  public static String requireName(final TokenMatcher.State state, final boolean validate) {
    String name = state.getTokens().get("name");
    if (name == null || (validate && !NAME.matcher(name).matches())) {
      throw new V2Exception(V2Error.NAME_INVALID.withDetail("invalid repository name: " + name));
    }
    return name;
  }

  public static DockerDigest requireDigest(final TokenMatcher.State state) {
    String digest = state.getTokens().getOrDefault("digest", state.getTokens().get("reference"));
    try {
      return DockerDigest.parse(digest);
    }
    catch (IllegalArgumentException e) {
      throw new V2Exception(V2Error.DIGEST_INVALID.withDetail("invalid digest: " + digest));
    }
  }

  /**
   * The reference when it is a tag, null when it is a digest or absent.
   */
  @Nullable
  public static String tag(final TokenMatcher.State state) {
    String reference = state.getTokens().get("reference");
    return reference != null && TAG.matcher(reference).matches() ? reference : null;
  }
}
