/*
 * Creates a ConnectTask for one shared connection and one handshake response, its two assisted
 * constructor arguments.
 */
package com.telralix.nexus.plugins.smartproxy.internal.connection;

import com.telralix.nexus.plugins.smartproxy.internal.handshake.HandshakeResponse;

public interface ConnectTaskFactory {
  ConnectTask create(SharedConnection connection,
                     HandshakeResponse handshake);
}
