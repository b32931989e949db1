/*
 * Stand-in for the host's authentication tickets: a one-time random ticket handed to the current user, kept
 * with the user it was made for.
 */
package org.sonatype.nexus.common.wonderland;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.stereotype.Component;

@Component
public class AuthTicketService
{
  private final SecureRandom random = new SecureRandom();

  private final Map<String, String> tickets = new ConcurrentHashMap<>();

  public String createTicket() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    tickets.put(ticket, UserIdHelper.get());
    return ticket;
  }

  /**
   * Uses up the ticket: true when it was handed to the current user (and not used before).
   */
  public boolean redeemTicket(final String ticket) {
    return ticket != null && tickets.remove(ticket, UserIdHelper.get());
  }
}
