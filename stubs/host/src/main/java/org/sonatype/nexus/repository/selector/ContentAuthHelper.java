/*
 * Stand-in for the host's content selector authorization helper (nothing of it is called through the
 * stand-in yet).
 */
package org.sonatype.nexus.repository.selector;

import org.springframework.stereotype.Component;

@Component
public class ContentAuthHelper
{
}
