/*
 * Stand-in for the host's ExtDirect support: the base of a component whose methods a UI calls.
 */
package org.sonatype.nexus.extdirect;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class DirectComponentSupport
    extends ComponentSupport
{
}
