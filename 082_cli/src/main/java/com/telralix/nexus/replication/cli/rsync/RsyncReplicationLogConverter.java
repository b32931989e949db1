package com.telralix.nexus.replication.cli.rsync;

import com.telralix.nexus.replication.cli.ReplicationLogConverter;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Converts the rsync itemized output ("%i %n", e.g. ">f+++++++++ vol-01/chap-02/<id>.bytes") into the standard
 * replication log format. Only transferred files count; directories and unchanged files are dropped.
 */
public class RsyncReplicationLogConverter implements ReplicationLogConverter
{
  private static final Pattern TRANSFERRED = Pattern.compile("^[<>]f\\S*\\s+(?:.*/)?([^/]+)\\.(?:bytes|properties)$");

  @Override
  public List<String> convert(final List<String> lines) {
    return lines.stream().map(this::transformRsyncLogLine).filter(Objects::nonNull).distinct()
        .collect(Collectors.toList());
  }

  private String transformRsyncLogLine(final String line) {
    Matcher matcher = TRANSFERRED.matcher(line);
    return matcher.matches() ? "u " + matcher.group(1) : null;
  }
}
