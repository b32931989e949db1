/*
 * Works out the image's distribution namespace as "os:version" from release files in the same
 * path-keyed map that Features reads. Four detectors are tried in a fixed order, os-release,
 * lsb-release, the Red Hat style release files, then apt sources.list, and the first non-null
 * result wins. Each detector returns null when its files are absent or lack an OS or a version,
 * which lets the next one run. Only the os-release detector fills in the RHEL version.
 */
package com.telralix.insight.scan.container.image.detectors;

import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.common.Common;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This class holds all logic for detecting the namespace (Linux distributor id + package version).
 */
public class NamespaceDetector {


    /**
     * The order is a priority: a namespace from os-release masks anything the later files would
     * report.
     */
    public static Features.Namespace detectNamespace(Map<String, FeatureFile> data) {
        Features.Namespace ns = detectOSRelease(data);
        if (ns != null) {
            return ns;
        }
        ns = detectLSBRelease(data);
        if (ns != null) {
            return ns;
        }
        ns = detectRHRelease(data);
        if (ns != null) {
            return ns;
        }
        ns = detectAptSource(data);
        if (ns != null) {
            return ns;
        }
        return null;
    }

    /**
     * Anchored keys, each capturing the rest of the line; quotes are stripped and the text
     * lowercased after matching.
     */
    private static final Pattern osReleaseOSRegexp = Pattern.compile("^ID=(.*)");
    private static final Pattern osReleaseVersionRegexp = Pattern.compile("^VERSION_ID=(.*)");
    private static final Pattern osReleaseCodenameRegexp = Pattern.compile("^VERSION_CODENAME=(.*)");
    private static final Pattern osReleaseRHELVersionRegexp = Pattern.compile("^RHEL_VERSION=(.*)");
    private static final Pattern osReleaseIsLiberty = Pattern.compile("SLES Expanded Support");

    /**
     * Scans both os-release paths in turn and keeps the last value seen for each key, so values
     * from usr/lib/os-release replace those from etc/os-release when both files exist.
     */
    private static Features.Namespace detectOSRelease(Map<String, FeatureFile> data) {
        String os = null;
        String version = null;
        String codename = null;
        String rhelVer = null;

        String[] osReleasePaths = new String[] {
                CustomUtils.normalizePathSeparators("etc/os-release"),
                CustomUtils.normalizePathSeparators("usr/lib/os-release")};
        for (String filePath: osReleasePaths) {
            FeatureFile f = data.get(filePath);
            if (f == null) {
                continue;
            }
            try (Scanner scanner = new Scanner(new ByteArrayInputStream(f.getData()))) {
                String line = null;
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();

                    Matcher m = osReleaseOSRegexp.matcher(line);
                    if (m.find()) {
                        os = m.group(1).replace("\"", "").toLowerCase();
                    }

                    m = osReleaseVersionRegexp.matcher(line);
                    if (m.find()) {
                        version = m.group(1).replace("\"", "").toLowerCase();
                    }

                    m = osReleaseCodenameRegexp.matcher(line);
                    if (m.find()) {
                        codename = m.group(1).replace("\"", "").toLowerCase();
                    }

                    m = osReleaseRHELVersionRegexp.matcher(line);
                    if (m.find()) {
                        rhelVer = m.group(1).replace("\"", "").toLowerCase();
                    }

                    // The SLES marker is checked only once ID has already read "rhel", so the
                    // marker must come on or after the ID line to turn the OS into "suse-liberty".
                    if ("rhel".equals(os)) {
                        m = osReleaseIsLiberty.matcher(line);
                        if (m.find()) {
                            os = "suse-liberty";
                        }
                    }

                }
            }
        }

        // VERSION_ID is preferred, e.g. ID="ubuntu" and VERSION_ID="22.04" give "ubuntu:22.04";
        // with only a codename, the version comes from DEBIAN_RELEASES_MAPPING, and an unmapped
        // codename yields null.
        if (StringUtils.isNoneEmpty(os, version)) {
            return new Features.Namespace(os + ":" + version, rhelVer);
        }
        if (StringUtils.isNoneEmpty(os, codename)) {
            String mappedVersion = Common.DEBIAN_RELEASES_MAPPING.get(codename);
            if (mappedVersion != null) {
                return new Features.Namespace(os + ":" + mappedVersion, rhelVer);
            }
        }
        return null;
    }

    private static final Pattern lsbReleaseOSRegexp = Pattern.compile("^DISTRIB_ID=(.*)"); //extract OS type
    private static final Pattern lsbReleaseVersionRegexp = Pattern.compile("^DISTRIB_RELEASE=(.*)"); //extract OS version

    private static Features.Namespace detectLSBRelease(Map<String, FeatureFile> data) {
        FeatureFile f = data.get(CustomUtils.normalizePathSeparators("etc/lsb-release"));
        if (f == null) {
            return null;
        }

        String os = null;
        String version = null;

        try (Scanner scanner = new Scanner(new ByteArrayInputStream(f.getData()))) {
            String line = null;
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();

                Matcher m = lsbReleaseOSRegexp.matcher(line);
                if (m.find()) {
                    os = m.group(1).replace("\"", "").toLowerCase();
                }

                m = lsbReleaseVersionRegexp.matcher(line);
                if (m.find()) {
                    version = m.group(1).replace("\"", "").toLowerCase();
                    // CentOS and Debian keep only the major number, e.g. "7.9" becomes "7"; this
                    // applies only when DISTRIB_ID came before DISTRIB_RELEASE.
                    if ("centos".equals(os) || "debian".equals(os)) {
                        int i = version.indexOf(".");
                        if (i >= 0) {
                            version = version.substring(0, i);
                        }
                    }
                    // Any ID containing "coreos" is reduced to plain "coreos".
                    if (StringUtils.contains(os, "coreos")) {
                        os = "coreos";
                    }
                }
            }
        }

        if (StringUtils.isNoneEmpty(os, version)) {
            return new Features.Namespace(os + ":" + version);
        }
        return null;
    }


    /**
     * Group 1 is the first word and group 3 the leading digits, e.g. "CentOS Linux release
     * 7.9.2009 (Core)" gives "centos:7" and "Fedora release 38" gives "fedora:38".
     */
    private static final Pattern redhatReleaseRegexp = Pattern.compile("([^\\s]*) (Linux release|release) ([\\d]+)");

    private static Features.Namespace detectRHRelease(Map<String, FeatureFile> data) {

        String[] redhatReleasePaths = new String[] {
                CustomUtils.normalizePathSeparators("etc/centos-release"),
                CustomUtils.normalizePathSeparators("etc/redhat-release"),
                CustomUtils.normalizePathSeparators("etc/system-release"),
                CustomUtils.normalizePathSeparators("etc/fedora-release")};

        // The files are tried in the listed order, and the first one whose text matches decides
        // the result.
        for (String filePath: redhatReleasePaths) {
            FeatureFile f = data.get(filePath);
            if (f == null) {
                continue;
            }

            Matcher m = redhatReleaseRegexp.matcher(new String(f.getData()));
            if (m.find() && m.groupCount() >= 3) {
                return new Features.Namespace(m.group(1).toLowerCase() + ":" + m.group(3));
            }
        }
        return null;
    }

    /**
     * Infers the release from lines shaped like "deb <uri> <suite> main ...", where the third
     * token is looked up as a known release codename.
     */
    private static Features.Namespace detectAptSource(Map<String, FeatureFile> data) {
        FeatureFile f = data.get(CustomUtils.normalizePathSeparators("etc/apt/sources.list"));
        if (f == null) {
            return null;
        }

        String os = null;
        String version = null;

        try (Scanner scanner = new Scanner(new ByteArrayInputStream(f.getData()))) {
            String line = null;
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                String[] parts = line.split(" ");

                // A line needs at least four space-separated tokens, and "main" must appear among
                // the tokens from the fourth onward.
                if (parts.length > 3) {
                    boolean isMainComponent = false;
                    for (int i=3; i<parts.length; ++i) {
                        if ("main".equals(parts[i])) {
                            isMainComponent = true;
                            break;
                        }
                    }

                    if (isMainComponent) {
                        // Debian codenames are checked before Ubuntu ones, and the first line that
                        // maps stops the scan.
                        version = Common.DEBIAN_RELEASES_MAPPING.get(parts[2]);
                        if (version != null) {
                            os = "debian";
                            break;
                        }

                        version = Common.UBUNTU_RELEASES_MAPPING.get(parts[2]);
                        if (version != null) {
                            os = "ubuntu";
                            break;
                        }
                    }
                }
            }
        }

        if (StringUtils.isNoneEmpty(os, version)) {
            return new Features.Namespace(os + ":" + version);
        }
        return null;
    }

}
