/*
 * Decides whether a Terraform registry request may proceed and, when credentials come with the
 * request, logs the current Shiro subject in with them. Credentials are looked for in a fixed
 * order: an already authenticated subject, a token segment in the module or provider path, the
 * Authorization header, then the token query parameter, with anonymous access last. Every token is
 * decoded into a username:password pair and passed to subject.login, after which repository
 * read-or-browse permission decides the result. Failed logins are counted per username in a shared
 * map that imposes a temporary lockout. Path extraction stores context attributes that
 * rewritePathWithoutToken later reads, so isAuthenticated has to run on the same context first.
 */
package com.telralix.nexus.repository.terraform.internal.security;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.security.RepositoryPermissionChecker;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.anonymous.AnonymousManager;

/**
 * Helper class for Terraform URL-based authentication.
 * Tokens taken from the path, the Authorization header or the query parameter are decoded and passed to the
 * standard Nexus authentication and authorization services.
 */
@Named
@Singleton
public class TerraformUrlAuthenticationHelper {

  private static final Logger log = LoggerFactory.getLogger(TerraformUrlAuthenticationHelper.class);

  /**
   * Name of the query parameter read by extractTokenParameter and of the entry dropped from the
   * matcher tokens during path rewriting.
   */
  private static final String TOKEN_PARAM = "token";

  /**
   * A username reaching five recorded failures is refused for LOCKOUT_DURATION_MS, which is 900000
   * ms, counted from its last failure.
   */
  private static final int MAX_FAILED_ATTEMPTS = 5;
  private static final long LOCKOUT_DURATION_MS = 15 * 60 * 1000; // 15 minutes
  /**
   * The sweep of stale failure entries is triggered only from recordFailedAttempt and runs at most
   * once per this interval.
   */
  private static final long CLEANUP_INTERVAL_MS = 60 * 60 * 1000; // 1 hour

  /**
   * Keyed by the username decoded from the token; concurrent because this singleton serves all
   * request threads at once.
   */
  private final Map<String, LoginAttemptTracker> failedAttempts = new ConcurrentHashMap<>();
  private volatile long lastCleanupTime = System.currentTimeMillis();

  private final AnonymousManager anonymousManager;
  private final SecurityHelper securityHelper;
  private final RepositoryPermissionChecker repositoryPermissionChecker;
  private final TerraformUrlSignatureService terraformUrlSignatureService;

  @Inject
  public TerraformUrlAuthenticationHelper(
      final AnonymousManager anonymousManager,
      final SecurityHelper securityHelper,
      final RepositoryPermissionChecker repositoryPermissionChecker,
      final TerraformUrlSignatureService terraformUrlSignatureService)
  {
    this.anonymousManager = anonymousManager;
    this.securityHelper = securityHelper;
    this.repositoryPermissionChecker = repositoryPermissionChecker;
    this.terraformUrlSignatureService = terraformUrlSignatureService;
  }

  /**
   * Checks if the request contains valid authentication for Terraform URL-based access.
   *
   * @param context The view Context
   * @param repository The repository being accessed
   * @return true if authenticated or anonymous access is allowed
   */
  public boolean isAuthenticated(final Context context, final Repository repository) {
    // Runs before the subject check so the pathToken and decryptedToken attributes are set even
    // for an already authenticated subject, which keeps path rewriting working for such requests.
    Optional<String> pathToken = extractTokenFromPath(context);

    Subject subject = SecurityUtils.getSubject();
    if (subject.isAuthenticated()) {
      return checkRepositoryPermission(repository);
    }

    // The first credential source found decides the result; a failed path token does not fall back
    // to the header or the query parameter.
    if (pathToken.isPresent()) {
      return authenticateWithToken(pathToken.get(), repository);
    }

    Optional<String> authHeader = extractAuthorizationHeader(context.getRequest());
    if (authHeader.isPresent()) {
      return authenticateWithAuthorizationHeader(authHeader.get(), repository);
    }

    Optional<String> tokenParam = extractTokenParameter(context.getRequest());
    if (tokenParam.isPresent()) {
      return authenticateWithToken(tokenParam.get(), repository);
    }

    if (anonymousManager.isEnabled()) {
      return checkRepositoryPermission(repository);
    }

    if (isRepositoryAnonymousAccessible(repository)) {
      return true;
    }

    return false;
  }

  /**
   * Extract the token from the URL path (module and provider requests) and decrypt it if it is encrypted.
   * The token is also stored in the context attributes.
   */
  private Optional<String> extractTokenFromPath(final Context context) {
    String path = context.getRequest().getPath();
    // Example: "/v1/modules/TOK/ns/name/aws" splits into "", "v1", "modules", "TOK", ... because
    // of the leading slash, so parts[3] is the segment right after modules or providers.
    if (path.startsWith("/v1/modules/") || path.startsWith("/v1/providers/")) {
      String[] parts = path.split("/");
      if (parts.length >= 4) {
        String potentialToken = parts[3];
        // A dotted segment whose two halves decode as base64url goes to the signature service; any
        // other segment counts only if it is plain base64 of text with a colon.
        if (potentialToken.contains(".") && isEncryptedToken(potentialToken)) {
          try {
            String decryptedToken = terraformUrlSignatureService.decryptToken(potentialToken);
            context.getAttributes().set("pathToken", potentialToken);
            context.getAttributes().set("decryptedToken", decryptedToken);
            return Optional.of(decryptedToken);
          } catch (Exception e) {
            // A decryption failure leaves the method returning empty, so the request is judged by
            // the header, the query parameter or anonymous access instead.
            log.warn("Failed to decrypt token from path: {}", e.getMessage());
          }
        } else if (isValidBase64Token(potentialToken)) {
          context.getAttributes().set("pathToken", potentialToken);
          context.getAttributes().set("decryptedToken", potentialToken);
          return Optional.of(potentialToken);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Checks if a token is encrypted (contains dot separator and both parts are valid base64url)
   */
  private boolean isEncryptedToken(final String token) {
    if (StringUtils.isBlank(token)) {
      return false;
    }
    // "a.b.c" gives three parts and is rejected; String.split drops trailing empties, so "abc."
    // gives one part and is rejected too.
    String[] parts = token.split("\\.");
    if (parts.length != 2) {
      return false;
    }

    try {
      // The decoded bytes are discarded; decoding only proves each half uses the URL-safe
      // alphabet.
      Base64.getUrlDecoder().decode(parts[0]);
      Base64.getUrlDecoder().decode(parts[1]);
      return true;
    } catch (IllegalArgumentException e) {
      log.warn("Failed to decode token from path: {}", e.getMessage());
      return false;
    }
  }

  /**
   * Extract the token from the path request and rewrite the path to remove the token, allowing Nexus to process the destination path correctly.
   * @param context The view Context
   */
  public void rewritePathWithoutToken(final Context context) {
    String pathToken = context.getAttributes().get("pathToken", String.class);
    if (pathToken != null) {
      String originalPath = context.getRequest().getPath();
      // Example: with token TOK, "/v1/modules/TOK/ns/n/p" becomes "/v1/modules/ns/n/p";
      // Pattern.quote makes dots and plus signs in the token literal, and $1 keeps modules or
      // providers.
      String newPath = originalPath.replaceFirst("/(modules|providers)/" + Pattern.quote(pathToken) + "/", "/$1/");

      TokenMatcher.State state = context.getAttributes().get(TokenMatcher.State.class);
      // The request path itself is left as is; the cleaned path is stored under "cleanedPath" only
      // when a TokenMatcher state is present.
      if (state != null) {
        Map<String, String> newTokens = new HashMap<>(state.getTokens());
        newTokens.remove(TOKEN_PARAM);
        context.getAttributes().set("cleanedPath", newPath);
      }
    }
  }

  private Optional<String> extractAuthorizationHeader(final Request request) {
    String authHeader = request.getHeaders().get("Authorization");
    if (authHeader != null && !authHeader.isEmpty()) {
      return Optional.of(authHeader);
    }
    return Optional.empty();
  }

  private boolean authenticateWithAuthorizationHeader(final String authHeader, final Repository repository) {
    try {
      // Prefixes are matched case-sensitively, and 7 and 6 are the lengths of "Bearer " and "Basic
      // "; both payloads are then decoded as base64 username:password.
      if (authHeader.startsWith("Bearer ")) {
        String token = authHeader.substring(7).trim();
        return authenticateWithToken(token, repository);
      } else if (authHeader.startsWith("Basic ")) {
        String base64Credentials = authHeader.substring(6).trim();
        return authenticateWithToken(base64Credentials, repository);
      } else {
        log.warn("Unsupported Authorization header format");
        return false;
      }
    } catch (Exception e) {
      log.error("Error processing Authorization header", e);
      return false;
    }
  }

  private Optional<String> extractTokenParameter(final Request request) {
    Parameters parameters = request.getParameters();
    if (parameters != null && parameters.contains(TOKEN_PARAM)) {
      String token = parameters.get(TOKEN_PARAM);
      // An empty value is treated as absent, so the request falls through to anonymous handling.
      if (token != null && !token.isEmpty()) {
        return Optional.of(token);
      }
    }
    return Optional.empty();
  }

  private boolean authenticateWithToken(final String base64Token, final Repository repository) {
    try {
      // URLDecoder would turn a base64 '+' into a space, so it is escaped to %2B first; other
      // escapes still decode, as in "YQ%3D%3D" becoming "YQ==".
      String urlDecodedToken = URLDecoder.decode(base64Token.replace("+", "%2B"), StandardCharsets.UTF_8);
      byte[] decodedBytes = Base64.getDecoder().decode(urlDecodedToken);
      String decoded = new String(decodedBytes, StandardCharsets.UTF_8);

      // The limit of 2 keeps colons inside the password: "u:p:q" yields "u" and "p:q".
      String[] parts = decoded.split(":", 2);
      if (parts.length != 2) {
        log.warn("Invalid token format - expected username:password");
        return false;
      }

      String username = parts[0];
      String password = parts[1];

      // Checked before login, so a locked username is refused even with the right password, and no
      // further failure is recorded while the lock lasts.
      if (isAccountLocked(username)) {
        log.warn("Account temporarily locked due to too many failed attempts");
        return false;
      }

      UsernamePasswordToken authToken = new UsernamePasswordToken(username, password);

      try {
        Subject subject = SecurityUtils.getSubject();
        subject.login(authToken);
        // A successful login removes the whole failure record for that username.
        resetFailedAttempts(username);
        return checkRepositoryPermission(repository);
      } catch (AuthenticationException e) {
        log.warn("Authentication failed");
        recordFailedAttempt(username);
        return false;
      }

    } catch (IllegalArgumentException e) {
      log.warn("Invalid base64 token format: {}", e.getMessage());
      return false;
    }
  }

  private boolean checkRepositoryPermission(final Repository repository) {
    try {
      // Read or browse is enough; any exception from the checker is treated as a denial.
      boolean hasPermission = repositoryPermissionChecker.userCanReadOrBrowse(repository);
      if (!hasPermission) {
        log.warn("Authenticated user does not have permission to access repository: {}", repository.getName());
      }
      return hasPermission;
    } catch (Exception e) {
      log.error("Error checking repository permissions", e);
      return false;
    }
  }

  private boolean isRepositoryAnonymousAccessible(final Repository repository) {
    return false;
  }

  /**
   * Validates that a token is a well-formed base64 string containing username:password.
   *
   *
   * @param token The token to validate
   * @return true if the token appears to be valid base64 in the correct format
   */
  private boolean isValidBase64Token(final String token) {
    if (token == null || token.isEmpty()) {
      return false;
    }

    try {
      // Uses the standard alphabet, so segments holding '-' or '_' fail here; unlike
      // authenticateWithToken, no URL decoding is applied first.
      byte[] decodedBytes = Base64.getDecoder().decode(token);
      String decoded = new String(decodedBytes, StandardCharsets.UTF_8);

      return decoded.contains(":");

    } catch (IllegalArgumentException e) {
      log.debug("Token validation failed: not valid base64 - {}", e.getMessage());
      return false;
    }
  }

  private boolean isAccountLocked(final String username) {
    // isBlocked may reset an expired counter to zero as a side effect.
    LoginAttemptTracker tracker = failedAttempts.get(username);
    if (tracker != null && tracker.isBlocked()) {
      return true;
    }
    return false;
  }

  private void recordFailedAttempt(final String username) {
    cleanupExpiredEntries();

    // computeIfAbsent is atomic per key, so concurrent failures for one username share one
    // tracker.
    LoginAttemptTracker tracker = failedAttempts.computeIfAbsent(username, k -> new LoginAttemptTracker());
    tracker.recordFailure();

    if (tracker.isBlocked()) {
      log.warn("Account locked due to {} failed attempts", MAX_FAILED_ATTEMPTS);
    }
  }

  private void resetFailedAttempts(final String username) {
    failedAttempts.remove(username);
  }

  private void cleanupExpiredEntries() {
    long currentTime = System.currentTimeMillis();
    // Example: with the last sweep at time t, a failure at t plus 59 minutes returns here, while
    // one at t plus 61 minutes sweeps.
    if (currentTime - lastCleanupTime < CLEANUP_INTERVAL_MS) {
      return;
    }

    lastCleanupTime = currentTime;

    failedAttempts.entrySet().removeIf(entry -> {
      LoginAttemptTracker tracker = entry.getValue();
      long timeSinceLastAttempt = currentTime - tracker.lastAttemptTime;

      // Entries idle over 15 minutes are removed unless still locked; isBlocked here also clears
      // counters whose lockout has expired, so those entries are removed as well.
      if (timeSinceLastAttempt > LOCKOUT_DURATION_MS && !tracker.isBlocked()) {
        return true;
      }

      return false;
    });

    log.debug("Cleaned up expired authentication failure entries. Current size: {}", failedAttempts.size());
  }

  public String getAuthenticationErrorMessage() {
    // The same text is returned whatever the cause, so callers learn nothing about the reason.
    return "Authentication failed";
  }

  /**
   * Utility method to safely log URLs that may contain Terraform tokens.
   * Replaces tokens with [REDACTED] to prevent token leakage in logs.
   *
   * @param pathOrUrl The URL or path that may contain tokens
   * @return Sanitized URL with tokens redacted
   */
  public static String sanitizeToken(final String pathOrUrl) {
    if (StringUtils.isBlank(pathOrUrl)) {
      // Null and blank input come back unchanged.
      return pathOrUrl;
    }

    String sanitized = pathOrUrl;
    // Only a segment of at least ten base64 or dot characters followed by a slash is replaced:
    // "/v1/modules/abcdefghij.kl/x" becomes "/v1/modules/[REDACTED]/x".
    sanitized = sanitized.replaceAll("/(modules|providers)/([A-Za-z0-9+/=.]{10,})/", "/$1/[REDACTED]/");
    // The value runs to the next ampersand, and the preceding ? or & is kept: "?a=1&token=xyz&b=2"
    // becomes "?a=1&token=[REDACTED]&b=2".
    sanitized = sanitized.replaceAll("([?&])token=([^&]+)", "$1token=[REDACTED]");

    return sanitized;
  }

  // Tracks failed login attempts of a user for a temporary lockout.
  private class LoginAttemptTracker {
    /**
     * Atomic because request threads update the same tracker without locking.
     */
    private final AtomicInteger attempts = new AtomicInteger(0);
    /**
     * Set at creation and refreshed by each failure; isBlocked and the cleanup sweep both measure
     * from it.
     */
    private volatile long lastAttemptTime = System.currentTimeMillis();

    public boolean isBlocked() {
      // Example: five failures with the last one 10 minutes ago is blocked; 16 minutes ago resets
      // the count to zero and unblocks.
      if (attempts.get() >= MAX_FAILED_ATTEMPTS) {
        long timeSinceLastAttempt = System.currentTimeMillis() - lastAttemptTime;
        if (timeSinceLastAttempt < LOCKOUT_DURATION_MS) {
          return true;
        } else {
          attempts.set(0); // Reset after lockout period
          return false;
        }
      }
      return false;
    }

    public void recordFailure() {
      // Failures need not fall within any time window; the count grows until a success, a sweep or
      // an expired lockout clears it.
      attempts.incrementAndGet();
      lastAttemptTime = System.currentTimeMillis();
    }
  }
}
