/*
 * Turns aws s3 sync output into standard log entries: each upload, download or copy line for a
 * .bytes or .properties file becomes "u <name>", where name is the last path segment before that
 * extension, and every other line is dropped.
 */
package com.telralix.nexus.replication.cli.aws;

import com.telralix.nexus.replication.cli.ReplicationLogConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Converts the aws sync logs into the standard replication log format.
 */
public class AwsReplicationLogConverter implements ReplicationLogConverter
{

    private static final Map<Pattern, String> PREFIX_REGEXPS = new HashMap<>();

    static {
        // aws sync output patterns
        PREFIX_REGEXPS.put(Pattern.compile("^upload: .*/([^/]+).bytes.*"), "u");
        PREFIX_REGEXPS.put(Pattern.compile("^download: .*/([^/]+).bytes.*"), "u");
        PREFIX_REGEXPS.put(Pattern.compile("^copy: .*/([^/]+).bytes.*"), "u");
        PREFIX_REGEXPS.put(Pattern.compile("^upload: .*/([^/]+).properties.*"), "u");
        PREFIX_REGEXPS.put(Pattern.compile("^download: .*/([^/]+).properties.*"), "u");
        PREFIX_REGEXPS.put(Pattern.compile("^copy: .*/([^/]+).properties.*"), "u");
    }

    @Override
    public List<String> convert(final List<String> lines) {
        // Unmatched lines map to null and are filtered out; distinct then collapses the .bytes and
        // .properties lines of one blob into a single entry, keeping first-seen order.
        return lines.stream().map(this::transformAwsLogLine).filter(Objects::nonNull).distinct()
                .collect(Collectors.toList());
    }

    private String transformAwsLogLine(final String line) {

        for (Map.Entry<Pattern, String> entry : PREFIX_REGEXPS.entrySet()) {
            Pattern pattern = entry.getKey();
            String prefix = entry.getValue();
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                return prefix + " " + matcher.group(1);
            }
        }

        return null;
    }
}
