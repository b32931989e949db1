package com.telralix.nexus.plugins.archive_browser;

import java.util.Arrays;
import java.util.List;

import javax.inject.Named;

/**
 * Default implementation, provides jar, ear, war, and zip support
 *
 */

@Named("default")
public class DefaultArchiveTypeManager implements ArchiveTypeManager {

    /**
     * Shared by all callers. Arrays.asList has a fixed size, so callers cannot add or remove
     * types.
     */
    private final static List<String> types = Arrays.asList("jar", "ear", "war", "zip");

    @Override
    public List<String> listArchiveTypes() {
        return types;
    }
}
