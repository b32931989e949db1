/*
 * Stand-in for the host's view API: a handler a plugin adds to every route that has the handler contributor.
 */
package org.sonatype.nexus.repository.view.handlers;

import org.sonatype.nexus.repository.view.Handler;

public interface ContributedHandler
    extends Handler
{
}
