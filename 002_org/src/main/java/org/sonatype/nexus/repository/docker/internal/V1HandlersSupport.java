package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Base of the handlers of the registry V1 API.
 */
public abstract class V1HandlersSupport
    extends ComponentSupport
{
}
