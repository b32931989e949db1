package com.telralix.nexus.plugins.archive_browser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.item.StorageFileItem;

/**
 * Default implementation, provides basic browsing of the archive one level below a base path
 *
 */

@Named("default")
public class DefaultArchiveFileHandler implements ArchiveFileHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Inject
    private ArchiveTypeManager archiveTypeManager;

    /**
     * Supported when the item's extension, in any case, is one of the archive types.
     */
    @Override
    public boolean isSupported(StorageFileItem item) {
        String name = item.getName();
        int dot = name.lastIndexOf('.');
        return dot > -1 && archiveTypeManager.listArchiveTypes().contains(name.substring(dot + 1).toLowerCase());
    }

    /**
     * Nexus Archive Browser API for building a sorted list of the files and folders directly
     * contained in the given base path of the archive file.
     * @param basePath path inside the archive, null or empty for the archive root
     * @param zis ZipInputStream
     * @return sorted list of archive entries
     */
    @Override
    public List<ArchiveFileEntry> buildDirectoryListing(String basePath, ZipInputStream zis) throws IOException {
        // A null base means the archive root, so every entry qualifies.
        if (basePath == null) {
            basePath = "";
        }
        // trim any spaces
        basePath = basePath.trim();

        logger.debug("Building Directory Listing for basePath: " + basePath);
        List<ArchiveFileEntry> archiveFiles = new ArrayList<ArchiveFileEntry>();

        ZipEntry entry = zis.getNextEntry();
        while (entry != null) {
            // Keeps entries under basePath but skips the base folder itself, whether or not its
            // name has a trailing slash. Matching is by string prefix.
            if ((basePath.length() == 0 || entry.getName().startsWith(basePath.endsWith("/") ? basePath : basePath + "/"))
                    && !(entry.getName().endsWith("/") && entry.getName().substring(0, entry.getName().length() - 1).equals(basePath))
                    && !entry.getName().equals(basePath)) {
                logger.debug("Found entry that is contained in basePath: " + entry.getName());
                ArchiveFileEntry fileEntry = getFileEntry(basePath, entry);
                // Many deep entries reduce to the same direct child, so duplicates are dropped
                // using ArchiveFileEntry equality.
                if (!archiveFiles.contains(fileEntry)) {
                    logger.debug("Adding archiveEntry to result list: " + entry.toString());
                    archiveFiles.add(fileEntry);
                }
            }
            entry = zis.getNextEntry();
        }

        // Order comes from ArchiveFileEntry's natural ordering.
        Collections.sort(archiveFiles);
        return archiveFiles;
    }


    /**
     * Maps an entry anywhere below basePath to the direct child of basePath that contains it. The
     * caller has already checked that basePath is a prefix of the entry name.
     */
    private ArchiveFileEntry getFileEntry(String basePath, ZipEntry zipEntry) {
        boolean isDirectory = zipEntry.isDirectory();


        String path = zipEntry.getName();

        String relativePath = path.substring(basePath.length());

        // Drops the separator left behind when basePath has no trailing slash.
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }


        //entry: folder1/folder2/folder3/Readme.txt
        // base was folder1/folder2
        // relative name: folder3/Readme.txt
        // should return folder3/

        int nextDirIndex = relativePath.indexOf("/");
        // Example: with base "a/" and entry "a/b/c.txt", relativePath is "b/c.txt" and extraData
        // is "/c.txt". That gives relativePath "b" and path "a/b", and below they become "b/" and
        // "a/b/".
        if (nextDirIndex > -1) {
            // we've found a folder inside archiveEntry.
            isDirectory = true;
            String extraData = relativePath.substring(nextDirIndex);

            relativePath = relativePath.substring(0, nextDirIndex);
            path = path.substring(0, path.length() - extraData.length());
        }

        if (isDirectory) {
            if (!path.endsWith("/")) {
                path += "/";
            }

            if (!relativePath.endsWith("/")) {
                relativePath += "/";
            }
        }

        ArchiveFileEntry entry = new ArchiveFileEntry();
        entry.setPath(path);
        entry.setRelativePath(relativePath);
        // For folders, the name is relativePath without its trailing slash.
        entry.setName(isDirectory ? relativePath.substring(0, relativePath.length() - 1) : relativePath);
        entry.setDirectory(isDirectory);

        return entry;
    }
}
