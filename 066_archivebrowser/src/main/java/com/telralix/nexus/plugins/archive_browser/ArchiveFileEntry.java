package com.telralix.nexus.plugins.archive_browser;

/**
 * A file or folder directly below the listed path of an archive. Entries are equal when their
 * paths are, and sort folders first, then by name.
 */
public class ArchiveFileEntry implements Comparable<ArchiveFileEntry> {

    // Full path inside the archive; folders end with "/".
    private String path;

    // Path below the listed base path, e.g. "b/" for folder "a/b/" under "a/".
    private String relativePath;

    private String name;

    private boolean directory;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    @Override
    public int compareTo(ArchiveFileEntry other) {
        if (directory != other.directory) {
            return directory ? -1 : 1;
        }
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArchiveFileEntry && path.equals(((ArchiveFileEntry) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "ArchiveFileEntry{path='" + path + "', relativePath='" + relativePath + "', name='" + name
            + "', directory=" + directory + "}";
    }
}
