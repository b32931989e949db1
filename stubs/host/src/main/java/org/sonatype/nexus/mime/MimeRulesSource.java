/*
 * Stand-in for the host's source of a format's own MIME type rules (the formats here bring none).
 */
package org.sonatype.nexus.mime;

public interface MimeRulesSource
{
}
