/*
 * Feeds detectFeatures a map from image path to file content and checks the packages it reports,
 * rendered as sorted name@version strings. The tests cover the apk, dpkg, RPM and other-module
 * sources, the dpkg status filter and the choice between RPM database files.
 */
package com.telralix.insight.scan.container.image.detectors;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeaturesTest {

    private static FeatureFile file(String text, boolean inBase) {
        return new FeatureFile(text.getBytes(StandardCharsets.UTF_8), inBase);
    }

    /**
     * Sorting keeps the assertions independent of map iteration order and detection order.
     */
    private static List<String> names(List<FeatureVersion> features) {
        return features.stream().map(f -> f.getPackage() + "@" + f.getVersion()).sorted().collect(Collectors.toList());
    }

    @Test
    void detectsPackagesOfEveryManager() {
        Map<String, FeatureFile> files = new HashMap<>();
        files.put("lib/apk/db/installed", file("P:musl\nV:1.2.4-r2\n\nP:busybox\nV:1.36.1-r5\n", true));
        // The Source field makes the expected name source/package, as in openssl/libssl3, while
        // bash, which has no Source, keeps its plain name.
        files.put("var/lib/dpkg/status", file("Package: libssl3\nStatus: install ok installed\nSource: openssl (3.0.11-1)\n"
                + "Version: 3.0.11-1\n\nPackage: bash\nStatus: install ok installed\nVersion: 5.2.15-2\n", false));
        // RPM rows are given as JSON; the expected output drops epoch 0, writes epoch 1 as a 1:
        // prefix and joins the release after a dash.
        files.put("var/lib/rpm/rpmdb.sqlite", file("[{\"name\":\"zlib\",\"version\":\"1.2.11\",\"release\":\"40.el9\",\"epoch\":0},"
                + "{\"name\":\"openssl\",\"version\":\"3.0.7\",\"release\":\"24.el9\",\"epoch\":1}]", false));
        files.put("others_modules", file("Django (3.2)\n", false));

        List<FeatureVersion> features = Features.detectFeatures("debian:12", files);

        assertEquals(List.of("bash@5.2.15-2", "busybox@1.36.1-r5", "django@3.2", "musl@1.2.4-r2", "openssl/libssl3@3.0.11-1",
                "openssl@1:3.0.7-24.el9", "zlib@1.2.11-40.el9"), names(features));
        // Only the apk file was marked as base, so musl takes inBase from it.
        assertTrue(features.stream().filter(f -> f.getPackage().equals("musl")).allMatch(FeatureVersion::isInBase));
    }

    @Test
    void dpkgStatusKeepsOnlyInstalledPackagesButStatusDirKeepsAll() {
        Map<String, FeatureFile> files = new HashMap<>();
        files.put("var/lib/dpkg/status", file("Package: old\nStatus: deinstall ok config-files\nVersion: 1.0\n\n"
                + "Package: kept\nStatus: install ok installed\nVersion: 2.0\n", false));
        // Entries under status.d have no Status line and are still kept, while the deinstalled
        // package in the main status file is dropped.
        files.put("var/lib/dpkg/status.d/distroless", file("Package: tzdata\nVersion: 2024a-0\n", false));

        assertEquals(List.of("kept@2.0", "tzdata@2024a-0"), names(Features.detectFeatures("debian:12", files)));
    }

    @Test
    void rpmTakesLargestDatabaseAndFallsBackToPlainText() {
        Map<String, FeatureFile> files = new HashMap<>();
        // This file is larger than Packages.db, so it is the one read; of its lines only bash
        // survives, with the (none) epoch removed.
        files.put("var/lib/rpm/Packages", file("bash (none):5.1-2\ngpg-pubkey 1-1\nnot a package line\n", false));
        files.put("var/lib/rpm/Packages.db", file("x 1\n", false));

        assertEquals(List.of("bash@5.1-2"), names(Features.detectFeatures("centos:8", files)));
    }
}
