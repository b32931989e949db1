/*
 * Stand-in for the older host's proxy API: base of the remote storages; lets a storage derive its
 * own values from a proxy's settings again whenever those settings changed.
 */
package org.sonatype.nexus.proxy.storage.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.RemoteStorageException;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

public abstract class AbstractRemoteRepositoryStorage
    extends ComponentSupport
    implements RemoteRepositoryStorage
{
  private final ApplicationStatusSource applicationStatusSource;

  private final MimeSupport mimeSupport;

  private final Map<String, Long> contextUpdated = new ConcurrentHashMap<>();

  protected AbstractRemoteRepositoryStorage(final ApplicationStatusSource applicationStatusSource,
                                            final MimeSupport mimeSupport)
  {
    this.applicationStatusSource = applicationStatusSource;
    this.mimeSupport = mimeSupport;
  }

  protected ApplicationStatusSource getApplicationStatusSource() {
    return applicationStatusSource;
  }

  protected MimeSupport getMimeSupport() {
    return mimeSupport;
  }

  /**
   * The proxy's settings, passed through updateContext first when they changed since last seen.
   */
  protected RemoteStorageContext getRemoteStorageContext(final ProxyRepository repository)
      throws RemoteStorageException
  {
    RemoteStorageContext ctx = repository.getRemoteStorageContext();
    Long seen = contextUpdated.get(repository.getId());
    if (seen == null || ctx.getLastChanged() > seen) {
      updateContext(repository, ctx);
      contextUpdated.put(repository.getId(), ctx.getLastChanged());
    }
    return ctx;
  }

  /**
   * Derives this storage's values from the proxy's settings; nothing by default.
   */
  protected void updateContext(final ProxyRepository repository, final RemoteStorageContext context)
      throws RemoteStorageException
  {
  }
}
