/*
 * Stand-in for the host's fluent content API: a stored component.
 */
package org.sonatype.nexus.repository.content.fluent;

import org.sonatype.nexus.repository.content.Component;

public interface FluentComponent
    extends Component
{
}
