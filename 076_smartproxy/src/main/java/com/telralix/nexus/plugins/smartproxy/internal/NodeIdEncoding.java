package com.telralix.nexus.plugins.smartproxy.internal;

import java.util.Locale;
import java.util.regex.Pattern;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A node's id is the SHA-1 fingerprint of its identity certificate, as five dash-separated groups of eight
 * upper-case hex digits; the id names the node's broker, its JMS user and its consumer queues.
 */
public class NodeIdEncoding
{
  private static final Pattern SHA1_HEX = Pattern.compile("[0-9a-fA-F]{40}");

  /**
   * The node id of a certificate fingerprint (hex, any case, with or without ":" separators).
   */
  public static String nodeIdForFingerprint(final String fingerprint) {
    checkNotNull(fingerprint);
    String hex = fingerprint.replace(":", "");
    checkArgument(SHA1_HEX.matcher(hex).matches(), "Invalid SHA-1 fingerprint: %s", fingerprint);
    return Joiner.on('-').join(Splitter.fixedLength(8).split(hex.toUpperCase(Locale.ENGLISH)));
  }

  /**
   * The SHA-1 digest (lower-case hex) of the certificate of a node id.
   */
  public static String sha1ForNodeId(final String nodeId) {
    checkNotNull(nodeId);
    String hex = nodeId.replace("-", "");
    checkArgument(SHA1_HEX.matcher(hex).matches(), "Invalid node id: %s", nodeId);
    return hex.toLowerCase(Locale.ENGLISH);
  }
}
