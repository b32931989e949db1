/*
 * Listens for expired user principals and removes the matching user tokens. accepts admits only
 * UserPrincipalsExpiredEvent. inspect checks the type again before casting, so an event passed
 * without going through accepts is ignored rather than causing a failure.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.usertoken.plugin.UserTokenService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.plexus.appevents.Event;
import org.sonatype.security.events.UserPrincipalsExpiredEvent;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link EventInspector} for {@link UserPrincipalsExpiredEvent}.
 *
 */
@Named
@Singleton
public class UserTokenEventInspector
    extends ComponentSupport
    implements EventInspector
{
  private final UserTokenService userTokens;

  @Inject
  public UserTokenEventInspector(final UserTokenService userTokens) {
    this.userTokens = checkNotNull(userTokens);
  }

  @Override
  public boolean accepts(final Event<?> evt) {
    return evt instanceof UserPrincipalsExpiredEvent;
  }

  @Override
  public void inspect(final Event<?> evt) {
    if (evt instanceof UserPrincipalsExpiredEvent) {
      handle((UserPrincipalsExpiredEvent) evt);
    }
  }

  private void handle(final UserPrincipalsExpiredEvent event) {
    String userId = event.getUserId();
    // With a user id, only that user's token is removed. A null id falls back to removeInvalid,
    // which is not tied to one user.
    if (userId != null) {
      userTokens.remove(userId);
    }
    else {
      userTokens.removeInvalid();
    }
  }
}
