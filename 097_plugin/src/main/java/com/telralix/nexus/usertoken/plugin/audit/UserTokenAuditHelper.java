package com.telralix.nexus.usertoken.plugin.audit;

import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.audit.AuditData;
import org.sonatype.nexus.audit.AuditRecorder;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.usertoken.plugin.audit.UserTokenAuditConstants.DOMAIN;

/**
 * Helper class for auditing user token admin operations.
 */
@Component
@Singleton
public class UserTokenAuditHelper
{
  private static final Logger log = LoggerFactory.getLogger(UserTokenAuditHelper.class);

  private final AuditRecorder auditRecorder;

  @Inject
  public UserTokenAuditHelper(final AuditRecorder auditRecorder) {
    // Fails at construction with a NullPointerException rather than at the first audit call.
    this.auditRecorder = Preconditions.checkNotNull(auditRecorder);
  }

  /**
   * Record an audit event for user token admin operations.
   * This method handles errors gracefully - if audit recording fails, it logs the error but doesn't throw.
   *
   * @param type the event type (e.g., TYPE_READ)
   * @param context the context (user identifier or resource identifier)
   * @param success whether the operation succeeded
   * @param attributes additional attributes to include (e.g., error messages, realm info)
   * @param request the HTTP servlet request (optional, used to extract client IP)
   */
  public void recordAudit(
      final String type,
      final String context,
      final boolean success,
      final Map<String, Object> attributes,
      final HttpServletRequest request)
  {
    // Everything, including the recorder call, runs inside this try, so no exception ever reaches
    // the caller; a failed audit only produces an error log.
    try {
      AuditData auditData = new AuditData();
      auditData.setDomain(DOMAIN);
      auditData.setType(type);
      auditData.setContext(context);

      // Extract admin user and realm from subject
      String adminUser = getCurrentUser();
      // May be null, and is then stored as a null adminRealm attribute.
      String adminRealm = getCurrentRealm();

      // Extract client IP if available
      String clientIp = extractClientIp(request);

      // Set initiator as user@realm/ip format
      String initiator = adminUser;
      if (adminRealm != null) {
        initiator += "@" + adminRealm;
      }
      if (clientIp != null) {
        initiator += "/" + clientIp;
      }
      auditData.setInitiator(initiator);

      // Add provided attributes (sanitized to exclude sensitive data)
      if (attributes != null) {
        // Only caller-supplied attributes are sanitized; the standard ones below are not.
        Map<String, Object> sanitizedAttributes = sanitizeAttributes(attributes);
        auditData.getAttributes().putAll(sanitizedAttributes);
      }

      // Add standard attributes
      auditData.getAttributes().put("success", success);
      // These are put after the caller's attributes, so they overwrite any caller key with the
      // same name.
      auditData.getAttributes().put("adminUser", adminUser);
      auditData.getAttributes().put("adminRealm", adminRealm);
      if (clientIp != null) {
        auditData.getAttributes().put("clientIp", clientIp);
      }

      // Add user agent for forensic correlation
      String userAgent = extractUserAgent(request);
      if (userAgent != null) {
        auditData.getAttributes().put("userAgent", userAgent);
      }

      // Add session ID hash for session correlation (not the actual ID for security)
      String sessionIdHash = extractSessionIdHash(request);
      if (sessionIdHash != null) {
        auditData.getAttributes().put("sessionIdHash", sessionIdHash);
      }

      auditRecorder.record(auditData);

      if (log.isDebugEnabled()) {
        log.debug("Audit recorded: domain={}, type={}, context={}, success={}, attributes={}",
            DOMAIN, type, context, success, attributes);
      }
    }
    catch (Exception e) {
      // Log error but don't fail the operation - audit failures should not block functionality
      log.error("Failed to record audit event for user token admin operation", e);
    }
  }

  /**
   * Record a successful audit event (convenience method).
   */
  public void recordSuccess(
      final String type,
      final String context,
      final Map<String, Object> attributes)
  {
    // With no request, the initiator and attributes never carry IP, user agent or session hash.
    recordAudit(type, context, true, attributes, null);
  }

  /**
   * Record a failed audit event (convenience method).
   */
  public void recordFailure(
      final String type,
      final String context,
      final String errorMessage,
      final HttpServletRequest request)
  {
    // HashMap accepts a null value, so a null errorMessage is recorded as null.
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("errorMessage", errorMessage);
    recordAudit(type, context, false, attributes, request);
  }

  /**
   * Get the current authenticated user.
   */
  private String getCurrentUser() {
    try {
      Subject subject = SecurityUtils.getSubject();
      Object principal = subject.getPrincipal();
      // Never returns null, so the initiator always starts with a user name.
      return principal != null ? principal.toString() : "unknown";
    }
    catch (Exception e) {
      log.warn("Failed to get current user", e);
      return "unknown";
    }
  }

  /**
   * Get the current authenticated realm name.
   */
  private String getCurrentRealm() {
    try {
      Subject subject = SecurityUtils.getSubject();
      // Only the first realm name is used. Null principals or an empty realm set throw, and the
      // catch below turns that into null.
      return subject.getPrincipals().getRealmNames().iterator().next();
    }
    catch (Exception e) {
      log.warn("Failed to get current realm", e);
      return null;
    }
  }

  /**
   * Extract client IP address from the request, checking proxy headers if applicable.
   * <p>
   * This method validates the remote address against trusted proxy ranges before reading
   * proxy headers.
   * <p>
   * Security: Proxy headers are only trusted when the immediate connection comes from
   * a known proxy (private IP ranges). This prevents IP spoofing from untrusted sources.
   * <p>
   * Precedence (when from trusted proxy): X-Forwarded-For > X-Real-IP > request.getRemoteAddr()
   * The X-Forwarded-For header may contain a comma-separated list, use the last entry, which is
   * the one appended by the trusted proxy.
   */
  private String extractClientIp(final HttpServletRequest request) {
    if (request == null) {
      return null;
    }

    // Get the immediate connection IP
    String clientIp = null;
    String remoteAddr = request.getRemoteAddr();

    // Check if the remote address is a trusted proxy (private IP range)
    boolean trustProxies = isTrustedProxy(remoteAddr);

    // Headers are read only when the direct peer is loopback, site-local or link-local; otherwise
    // any client could choose the logged IP.
    if (trustProxies) {
      // X-Forwarded-For can contain multiple IPs, use the last (appended by the trusted proxy)
      String xForwardedFor = request.getHeader("X-Forwarded-For");
      // An "unknown" X-Forwarded-For is treated as absent, so X-Real-IP is tried next.
      if (xForwardedFor != null && !xForwardedFor.isEmpty() && !"unknown".equalsIgnoreCase(xForwardedFor)) {
        int commaIndex = xForwardedFor.lastIndexOf(',');
        if (commaIndex >= 0) {
          clientIp = xForwardedFor.substring(commaIndex + 1).trim();
        } else {
          clientIp = xForwardedFor.trim();
        }
        // Validate extracted IP before use
        if (!isValidIpAddress(clientIp)) {
          log.debug("Invalid IP address in X-Forwarded-For header: {}, falling back to remote address", clientIp);
          clientIp = remoteAddr;
        }
      }
      else {
        // Try X-Real-IP as fallback (also set by proxies)
        String xRealIp = request.getHeader("X-Real-IP");
        if (xRealIp != null && !xRealIp.isEmpty() && !"unknown".equalsIgnoreCase(xRealIp)) {
          clientIp = xRealIp.trim();
          // Validate extracted IP before use
          if (!isValidIpAddress(clientIp)) {
            log.debug("Invalid IP address in X-Real-IP header: {}, falling back to remote address", clientIp);
            clientIp = remoteAddr;
          }
        }
        else {
          clientIp = remoteAddr;
        }
      }
    } else {
      // Not from a trusted proxy - use the remote address directly
      // and log at debug level if proxy headers are present but untrusted
      if (request.getHeader("X-Forwarded-For") != null || request.getHeader("X-Real-IP") != null) {
        log.debug("Ignoring proxy headers from untrusted source: {}", remoteAddr);
      }
      clientIp = remoteAddr;
    }

    // Can still be null if the container reports no remote address.
    return clientIp;
  }

  /**
   * Check if the given IP address is a trusted proxy (loopback, site-local or link-local address).
   * This ensures proxy headers are only trusted when requests come through known infrastructure.
   * <p>
   * Handles both IPv4 and IPv6 addresses.
   *
   * @param remoteAddr the remote address of the immediate connection
   * @return true if the address is from a private IP range (trusted proxy), false otherwise
   */
  private boolean isTrustedProxy(final String remoteAddr) {
    // A missing address is never treated as a proxy.
    if (remoteAddr == null || remoteAddr.isEmpty()) {
      return false;
    }

    try {
      // Parses IP literals only, with no DNS lookup; a host name throws IllegalArgumentException
      // and ends up untrusted.
      InetAddress addr = InetAddresses.forString(remoteAddr);

      // Check for loopback addresses (always trusted)
      if (addr.isLoopbackAddress()) {
        return true;
      }

      // Check for site-local (private) addresses
      // IPv4: 10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16
      // IPv6: fec0::/10
      if (addr.isSiteLocalAddress()) {
        return true;
      }

      // Check for link-local addresses
      // IPv4: 169.254.0.0/16
      // IPv6: fe80::/10 (link-local)
      if (addr.isLinkLocalAddress()) {
        return true;
      }

      return false;
    }
    catch (IllegalArgumentException e) {
      log.debug("Unable to parse remote address for proxy trust check: {}" , remoteAddr);
      return false;
    }
  }

  /**
   * Validate that a string is a valid IP address (IPv4 or IPv6)
   * without performing DNS lookups.
   *
   * @param ip the IP address string to validate
   * @return true if the string is a valid IP address format, false otherwise
   */
  private boolean isValidIpAddress(String ip) {
      if (ip == null || ip.isEmpty()) {
          return false;
      }

      try {
          // Same literal-only parsing as the proxy check, so a header can never trigger a DNS
          // lookup.
          InetAddresses.forString(ip);
          return true;
      } catch (IllegalArgumentException e) {
        log.debug("Unable to validate the ip: {}" , ip);
          return false;
      }
  }

  /**
   * Sanitize attributes to exclude sensitive data like passwords and tokens.
   */
  Map<String, Object> sanitizeAttributes(final Map<String, Object> attributes) {
    // recordAudit never passes null here because it checks first.
    if (attributes == null) {
      return null;
    }

    // Results go into a fresh map, leaving the caller's map unmodified.
    Map<String, Object> sanitized = new HashMap<>();
    for (Map.Entry<String, Object> entry : attributes.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();

      // Check if the key indicates sensitive data
      if (isSensitiveField(key)) {
        // The key is kept so the audit still shows the field was supplied.
        sanitized.put(key, "[REDACTED]");
      }
      else {
        // Include the attribute as-is (let audit serialization handle it)
        sanitized.put(key, value);
      }
    }
    return sanitized;
  }

  /**
   * Check if a field key indicates sensitive data that should be redacted.
   */
  private boolean isSensitiveField(final String key) {
    String lowerKey = key.toLowerCase();
    // Check for sensitive terms, but allow count metrics like "tokenCount"
    if (lowerKey.contains("password") || lowerKey.contains("passcode") || lowerKey.contains("secret")) {
      return true;
    }
    // Example: "userToken" is redacted, while "tokenCount" and "expiredTokenCount" pass because
    // they contain "count".
    if (lowerKey.contains("token") && !lowerKey.contains("count") && !"tokencount".equals(lowerKey)) {
      return true;
    }
    return false;
  }

  /**
   * Extract the User-Agent header from the request for audit correlation.
   * This helps identify suspicious patterns (bots, automated tools).
   */
  private String extractUserAgent(final HttpServletRequest request) {
    if (request == null) {
      return null;
    }
    // Null when the header is absent; recordAudit then omits the attribute.
    return request.getHeader("User-Agent");
  }

  /**
   * Extract and hash the session ID for audit correlation.
   * The session ID is hashed using SHA-256 to avoid storing the actual session ID
   * while still allowing correlation of requests from the same session.
   * Only the first 16 characters of the hash are stored for readability.
   *
   * @param request the HTTP servlet request
   * @return a hashed session ID (first 16 chars of SHA-256 hash), or null if no session
   */
  private String extractSessionIdHash(final HttpServletRequest request) {
    if (request == null) {
      return null;
    }

    try {
      // Passing false means auditing never creates a session for the request.
      HttpSession session = request.getSession(false); // Don't create a new session
      if (session == null) {
        return null;
      }

      // Hash the session ID using SHA-256
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // SHA-256 gives 32 bytes, so the same session ID always maps to the same hash.
      byte[] hash = md.digest(session.getId().getBytes(StandardCharsets.UTF_8));

      // Convert to hex and take first 16 characters for readability
      String fullHash = bytesToHex(hash);
      // 64 hex characters are cut to 16, which is the first 8 bytes of the digest.
      return fullHash.substring(0, 16);
    }
    catch (Exception e) {
      // Any failure here only drops the sessionIdHash attribute.
      log.warn("Failed to hash session ID for audit logging", e);
      return null;
    }
  }

  /**
   * Convert bytes to hexadecimal string.
   */
  private String bytesToHex(final byte[] bytes) {
    // Lowercase hex with no separators, two characters per byte.
    return HexFormat.of().formatHex(bytes);
  }
}
