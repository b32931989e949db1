package com.telralix.nexus.replication.cli;

import java.util.List;

/**
 * Turns the lines a sync tool logged into the standard replication log format the target reads: one
 * "u <blob id>" line per replicated blob.
 */
public interface ReplicationLogConverter {

  List<String> convert(List<String> lines);

}
