package org.sonatype.nexus.bootstrap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Test code's own HTTP entry into a server started with the professional edition: the server's servlets on a
 * free port, behind the code's servlet filters (the licence check), where a professional job begins.
 */
public class BehindLicenceCheck
    implements AutoCloseable
{
  private final Server http = new Server();

  private final ServerConnector connector = new ServerConnector(http);

  public BehindLicenceCheck(final NexusServer server) throws Exception {
    connector.setHost("127.0.0.1");
    http.addConnector(connector);
    http.setHandler(NexusServer.servlets(server.getContext()));
    http.start();
  }

  public int getPort() {
    return connector.getLocalPort();
  }

  @Override
  public void close() throws Exception {
    http.stop();
  }
}
