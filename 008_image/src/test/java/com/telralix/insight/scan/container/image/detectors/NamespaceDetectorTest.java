/*
 * Checks how NamespaceDetector turns release files into a namespace name such as rhel:9.2, which
 * file wins when several are present, and when it gives up with null.
 */
package com.telralix.insight.scan.container.image.detectors;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class NamespaceDetectorTest {

    /**
     * Takes alternating path and content arguments; an odd count fails with an index error on the
     * last path.
     */
    private static Map<String, FeatureFile> files(String... pathsAndContents) {
        Map<String, FeatureFile> files = new HashMap<>();
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            files.put(pathsAndContents[i], new FeatureFile(pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8), false));
        }
        return files;
    }

    @Test
    void detectsNamespaceFromOsRelease() {
        // os-release and lsb-release disagree here, and the expected rhel name shows that
        // os-release takes precedence; 9.2 also comes back as the RHEL version.
        Features.Namespace ns = NamespaceDetector.detectNamespace(
                files("etc/os-release", "ID=\"rhel\"\nVERSION_ID=\"9.2\"\nRHEL_VERSION=9.2\n",
                        "etc/lsb-release", "DISTRIB_ID=Ubuntu\nDISTRIB_RELEASE=22.04\n"));

        assertEquals("rhel:9.2", ns.getName());
        assertEquals("9.2", ns.getRhelVer());
    }

    @Test
    void mapsCodenamesAndFallsBackThroughTheOtherSources() {
        // Each case gives one source only: a codename mapped to a release number, lsb-release and
        // redhat-release cut to the major version, and a codename taken from the apt sources.
        assertEquals("debian:12", NamespaceDetector.detectNamespace(
                files("etc/os-release", "ID=debian\nVERSION_CODENAME=bookworm\n")).getName());
        assertEquals("centos:7", NamespaceDetector.detectNamespace(
                files("etc/lsb-release", "DISTRIB_ID=CentOS\nDISTRIB_RELEASE=7.9\n")).getName());
        assertEquals("centos:7", NamespaceDetector.detectNamespace(
                files("etc/redhat-release", "CentOS Linux release 7.9.2009 (Core)")).getName());
        assertEquals("ubuntu:22.04", NamespaceDetector.detectNamespace(
                files("etc/apt/sources.list", "deb http://archive.ubuntu.com/ubuntu jammy main restricted\n")).getName());
        // A codename with no known mapping yields no namespace at all rather than a partial one.
        assertNull(NamespaceDetector.detectNamespace(files("etc/os-release", "ID=debian\nVERSION_CODENAME=unknown\n")));
    }
}
