package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.util.Set;

/**
 * Scan constants shared by the detectors.
 */
public final class ScanUtils {

    /**
     * Paths of the RPM package database files, in the Berkeley DB, NDB and SQLite forms.
     */
    public static final Set<String> RPM_PKG_Files = Set.of(
            "var/lib/rpm/Packages", "var/lib/rpm/Packages.db", "var/lib/rpm/rpmdb.sqlite",
            "usr/lib/sysimage/rpm/Packages", "usr/lib/sysimage/rpm/Packages.db", "usr/lib/sysimage/rpm/rpmdb.sqlite");

    private ScanUtils() {
    }
}
