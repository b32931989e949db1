/*
 * Stand-in for the host's cache invalidation service (a group takes it; nothing of it is called through the
 * stand-in).
 */
package org.sonatype.nexus.repository.cache;

import org.springframework.stereotype.Component;

@Component
public class RepositoryCacheInvalidationService
{
}
