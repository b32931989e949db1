package com.telralix.nexus.plugins.nuget;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;

/**
 * Helpers for NuGet packages.
 */
public final class NugetUtils
{
    public static final String NUPKG_EXTENSION = ".nupkg";

    private NugetUtils()
    {
    }

    /**
     * True for a file item whose name ends with ".nupkg" (in any case).
     */
    public static boolean isNupkg( final StorageItem item )
    {
        return item instanceof StorageFileItem && item.getName() != null
            && item.getName().toLowerCase( java.util.Locale.ENGLISH ).endsWith( NUPKG_EXTENSION );
    }
}
