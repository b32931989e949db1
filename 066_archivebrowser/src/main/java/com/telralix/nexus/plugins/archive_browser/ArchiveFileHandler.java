package com.telralix.nexus.plugins.archive_browser;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.plugin.ExtensionPoint;

/**
 * Nexus Archive Browser API for listing the paths inside an archive file.
 */

@ExtensionPoint
public interface ArchiveFileHandler {

    /**
     * The default implementation reads zis to its end and does not close it; callers own the
     * stream.
     */
    List<ArchiveFileEntry> buildDirectoryListing(String basePath, ZipInputStream zis) throws IOException;

    /**
     * Whether the item is an archive this handler can list, judged by its file extension.
     */
    boolean isSupported(StorageFileItem item);
}
