/*
 * Stand-in for the host's session tokens: a signed JWT naming the subject's user and realm, kept in the
 * NXSESSIONID cookie, and its check. The signing key is made at start (sessions end with the server).
 */
package org.sonatype.nexus.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JwtHelper
{
  public static final String JWT_COOKIE_NAME = "NXSESSIONID";

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final byte[] key = new byte[32];

  private final int expirySeconds;

  public JwtHelper(@Value("${nexus.jwt.expiry:1800}") final int expirySeconds) {
    new SecureRandom().nextBytes(key);
    this.expirySeconds = expirySeconds;
  }

  public Cookie createJwtCookie(final Subject subject, final boolean secure) {
    Cookie cookie = new Cookie(JWT_COOKIE_NAME, createJwt(subject));
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    cookie.setSecure(secure);
    cookie.setMaxAge(expirySeconds);
    return cookie;
  }

  private String createJwt(final Subject subject) {
    Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
    try {
      String header = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
      String claims = base64.encodeToString(MAPPER.writeValueAsBytes(Map.of(
          "user", String.valueOf(subject.getPrincipal()),
          "realm", subject.getPrincipals().getRealmNames().iterator().next(),
          "exp", Instant.now().plusSeconds(expirySeconds).getEpochSecond())));
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      String signature = base64.encodeToString(mac.doFinal((header + "." + claims).getBytes(StandardCharsets.UTF_8)));
      return header + "." + claims + "." + signature;
    }
    catch (Exception e) {
      throw new IllegalStateException("Session token not made", e);
    }
  }

  /**
   * The user and realm of a session token this server made and that has not expired; null for any other token.
   */
  @Nullable
  public PrincipalCollection verifyJwt(final String jwt) {
    String[] parts = jwt.split("\\.");
    try {
      if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
          parts[2].getBytes(StandardCharsets.UTF_8))) {
        return null;
      }
      Map<?, ?> claims = MAPPER.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
      if (((Number) claims.get("exp")).longValue() < Instant.now().getEpochSecond()) {
        return null;
      }
      return new SimplePrincipalCollection(claims.get("user"), (String) claims.get("realm"));
    }
    catch (Exception e) {
      return null;
    }
  }

  private String sign(final String content) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
  }
}
