package com.telralix.nexus.plugins.archive_browser;

import java.util.List;

import org.sonatype.plugin.ExtensionPoint;

/**
 * Nexus Archive Browser API for retrieving list of archive types default
 * is jar, war, ear, zip
 */

@ExtensionPoint
public interface ArchiveTypeManager {

    /**
     * Returns archive file extensions without a leading dot, such as "jar".
     */
    List<String> listArchiveTypes();
}
