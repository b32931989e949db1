/*
 * Turns a path-keyed map of extracted image files into a flat list of package versions by running
 * four independent parsers: the apk installed database, dpkg status files, an RPM package listing,
 * and a pip-style "name (version)" listing. Each parser collects into its own map keyed by
 * "name#version", so repeats within one parser collapse to a single entry, but the four result
 * lists are simply concatenated. Every produced FeatureVersion takes the inBase flag of the file
 * it was read from. The parsers are static and share only the constant patterns below.
 */
package com.telralix.insight.scan.container.image.detectors;

import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.RPMPackage;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;
import com.telralix.insight.scan.container.image.vendor.originator.share.utils.Version;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Features {

    private static final Logger log = LoggerFactory.getLogger(Features.class);

    /**
     * Group 1 is the source package name and group 3 the optional parenthesised version, e.g.
     * "Source: glibc (2.31-13)" gives "glibc" and "2.31-13"; without parentheses group 3 is null.
     */
    private static final Pattern DPKG_SRC_CAPTURE_REGEXP = Pattern.compile("Source: ([^\\s]*)( \\((.*)\\))?");
    /**
     * A dpkg stanza from the main status file is kept only when its Status value contains this
     * text.
     */
    private static final String INSTALLED_STATUS = "install ok installed";
    /**
     * Greedy groups split at the last " (", e.g. "requests (2.28.1)" gives "requests" and
     * "2.28.1".
     */
    private static final Pattern PIP_PACKAGES_REGEXP = Pattern.compile("(.*) \\((.*)\\)");

    /**
     * Results are appended in the order apk, dpkg, RPM, others; nsName is handed only to the RPM
     * parser.
     */
    public static List<FeatureVersion> detectFeatures(String nsName, Map<String, FeatureFile> data) {
        List<FeatureVersion> packages = new ArrayList<>();
        packages.addAll(detectAPK(data));
        packages.addAll(detectDPKG(data));
        packages.addAll(detectRPM(nsName, data));
        packages.addAll(detectOthers(data));

        return packages;
    }

    /**
     * Picks one RPM database file and tries to read it first as a list of RPMPackage objects; if
     * that unmarshalling throws, it rereads the same bytes as plain "name version" lines. Returns
     * an empty list when no candidate file is present.
     */
    static List<FeatureVersion> detectRPM(String namespace, Map<String, FeatureFile> files) {
        FeatureFile rpmFF = null;

        //among the RPM_PKG_Files pick the largest one as the package database
        int max = 0;
        for (Map.Entry<String, FeatureFile> entry: files.entrySet()) {
            String fn = entry.getKey();
            FeatureFile ff = entry.getValue();

            if (ScanUtils.RPM_PKG_Files.contains(fn)) {
                // The strict comparison against a start of 0 means empty files are never chosen,
                // and on equal sizes the entry seen first in map iteration is kept.
                if (ff.getData().length > max) {
                    rpmFF = ff;
                    max = ff.getData().length;
                }
            }
        }


        if (rpmFF == null) {
            return new ArrayList<>();
        }

        Map<String, FeatureVersion> packagesMap = new HashMap<>();

        try {
            List<RPMPackage> pkgs = CustomUtils.unmarshalList(rpmFF.getData(), RPMPackage.class);
            for (RPMPackage p : pkgs) {
                // Null check for version and release fields
                if (p.getVersion() == null || p.getRelease() == null) {
                    log.warn("Skipping package with null version or release: {}", p.getName());
                    continue;
                }
                
                Version version;
                try {
                    // Epoch 0 is left out of the version string, e.g. version "1.2" and release
                    // "3.el8" give "1.2-3.el8", while epoch 2 gives "2:1.2-3.el8".
                    if (p.getEpoch() == 0) {
                        version = Version.newVersion(p.getVersion() + "-" + p.getRelease());
                    } else {
                        version = Version.newVersion(p.getEpoch() + ":" + p.getVersion() + "-" + p.getRelease());
                    }
                } catch (Exception e) {
                    log.warn("Failed to parse package version: {}", e.getMessage());
                    // A package whose version cannot be parsed is skipped alone; the rest of the
                    // list is still processed.
                    continue;
                }

                FeatureVersion pkg = new FeatureVersion();
                pkg.setPackage(p.getName());
                pkg.setVersion(version);
                pkg.setInBase(rpmFF.isInBase());
                // A package listed twice with the same version overwrites the earlier entry
                // instead of being added twice.
                packagesMap.put(pkg.getPackage() + "#" + pkg.getVersion().toString(), pkg);
            }
        } catch (Exception jsonEx) {
            // Try to read as traditional RPM format
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rpmFF.getData())))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splitting on single spaces means a line must hold exactly two tokens to
                    // count, e.g. "bash (none):5.1-2"; anything else is ignored.
                    String[] parts = line.trim().split(" ");
                    if (parts.length == 2) {
                        if ("gpg-pubkey".equals(parts[0])) {
                            continue;
                        }
                        
                        try {
                            // The "(none):" epoch marker is dropped, so "(none):5.1-2" is parsed
                            // as "5.1-2".
                            Version version = Version.newVersion(parts[1].replace("(none):", ""));
                            FeatureVersion pkg = new FeatureVersion();
                            pkg.setPackage(parts[0]);
                            pkg.setVersion(version);
                            pkg.setInBase(rpmFF.isInBase());
                            packagesMap.put(pkg.getPackage() + "#" + pkg.getVersion().toString(), pkg);
                        } catch (Exception e) {
                            log.warn("Could not parse package version '{}': {}", parts[1], e.getMessage());
                        }
                    }
                }
            } catch (IOException ioEx) {
                log.error("Failed to read legacy RPM format: {}", ioEx.getMessage());
            }
        }

        return new ArrayList<>(packagesMap.values());
    }

    /**
     * Holds a detected distribution as "os:version", plus the RHEL version when os-release
     * supplied one.
     */
    public static class Namespace {
        private String name;
        private String rhelVer;

        public Namespace(String name) {
            this.name = name;
        }

        public Namespace(String name, String rhelVer) {
            this.name = name;
            this.rhelVer = rhelVer;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getRhelVer() {
            return rhelVer;
        }

        public void setRhelVer(String rhelVer) {
            this.rhelVer = rhelVer;
        }
    }

    /**
     * Reads the apk database as blocks separated by blank lines, filling one FeatureVersion from
     * its P:, V: and o: lines and recording it when a blank line arrives. Because o: also sets the
     * package name, whichever of P: or o: comes later in a block decides the name that is
     * recorded.
     */
    private static List<FeatureVersion> detectAPK(Map<String, FeatureFile> files) {
        String apkPackageFile = CustomUtils.normalizePathSeparators("lib/apk/db/installed");
        FeatureFile f = files.get(apkPackageFile);
        if (f == null) {
            return new ArrayList<>();
        }
        Map<String, FeatureVersion> packagesMap = new HashMap<>();
        FeatureVersion pkg = new FeatureVersion();
        
        try (Scanner scanner = new Scanner(new ByteArrayInputStream(f.getData()))) {
            while (scanner.hasNextLine()) {
                String line = StringUtils.trim(scanner.nextLine());
                // Only lines longer than three characters are examined as fields; blank lines fall
                // through to the record check below.
                if (line.length() > 3) { //avoid unnecessary checks on empty line
                    if (line.startsWith("P:")) { //package name
                        pkg.setPackage(StringUtils.removeStart(line, "P:"));
                    } else if (line.startsWith("V:")) { //version
                        try {
                            pkg.setVersion(Version.newVersion(StringUtils.removeStart(line, "V:")));
                        } catch (Exception e) {
                            // A failed parse leaves the version unset, so the check below will not
                            // record this block.
                            log.warn("could not parse package version '{}'. skipping", line.substring(2), e);
                        }
                    } else if (line.startsWith("o:")) { //src package name
                        pkg.setPackage(StringUtils.removeStart(line, "o:"));
                    }
                }

                // Records the block only when both a name and a non-empty version are present, and
                // then starts a fresh FeatureVersion for the next block.
                if (line.isEmpty() && StringUtils.isNotEmpty(pkg.getPackage())
                        && pkg.getVersion() != null && StringUtils.isNotEmpty(pkg.getVersion().toString())) {
                    pkg.setInBase(f.isInBase());
                    packagesMap.put(pkg.getPackage() + "#" + pkg.getVersion().toString(), pkg);
                    pkg = new FeatureVersion();
                }
            }

            //check if last line (some files do not have an empty line at the end)
            if (StringUtils.isNotEmpty(pkg.getPackage()) && pkg.getVersion() != null
                    && StringUtils.isNotEmpty(pkg.getVersion().toString())) {
                pkg.setInBase(f.isInBase());
                packagesMap.put(pkg.getPackage() + "#" + pkg.getVersion().toString(), pkg);
            }
        }

        return new ArrayList<>(packagesMap.values());
    }


    /**
     * Walks every file, parsing the single status file with the Status filter on and every file
     * under status.d/ as already installed. All of them write into one shared map, so an identical
     * name#version found in several files is stored once.
     */
    private static List<FeatureVersion> detectDPKG(Map<String, FeatureFile> files) {
        String dpkgPackageFile = CustomUtils.normalizePathSeparators("var/lib/dpkg/status");
        String dpkgPackageDir = CustomUtils.normalizePathSeparators("var/lib/dpkg/status.d/");
        Map<String, FeatureVersion> packagesMap = new HashMap<>();

        for (Map.Entry<String, FeatureFile> entry: files.entrySet()) {
            String name = entry.getKey();
            FeatureFile file = entry.getValue();

            if (name.equals(dpkgPackageFile)) {
                parseDPKGFeatureFile(packagesMap, new String(file.getData()), file.isInBase(), false);
            }
            else if (name.startsWith(dpkgPackageDir)) { //other package metadata
                parseDPKGFeatureFile(packagesMap, new String(file.getData()), file.isInBase(), true);
            }
        }
        return new ArrayList<>(packagesMap.values());
    }

    /**
     * Parses dpkg stanzas, which are separated by blank lines, into a DpkgPackage and hands each
     * finished stanza to addDPKGFeature. A version taken from the Source line is preferred: a
     * Version line counts only while no version is set yet. A Source line that comes after a
     * Version line still overwrites it.
     */
    private static void parseDPKGFeatureFile(Map<String, FeatureVersion> packagesMap, String fileContent, boolean inBase, boolean installed) {
        DpkgPackage pkg = new DpkgPackage();

        try (Scanner scanner = new Scanner(fileContent)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();

                if (line.startsWith("Package: ")) {
                    pkg.setPkgName(StringUtils.trim(StringUtils.removeStart(line, "Package: ")));
                } else if (line.startsWith("Status: ")) {
                    pkg.setStatus(StringUtils.trim(StringUtils.removeStart(line, "Status: ")));
                } else if (line.startsWith("Source: ")) {
                    Matcher m = DPKG_SRC_CAPTURE_REGEXP.matcher(line);
                    if (m.find()) {
                        pkg.setSource(m.group(1).trim());
                        if (m.group(3) != null) {
                            try {
                                // The version is parsed and then stored back as its string form,
                                // so the stored text is whatever Version normalises it to.
                                pkg.setVersion(Version.newVersion(m.group(3).trim()).toString());
                            } catch (Exception e) {
                                log.warn("could not parse package version '{}'. skipping", line.substring(1), e);
                            }
                        }
                    }
                } else if (line.startsWith("Version: ") && StringUtils.isEmpty(pkg.getVersion())) {
                    //capturing version if only Source version was not defined
                    try {
                        pkg.setVersion(Version.newVersion(StringUtils.removeStart(line, "Version: ")).toString());
                    } catch (Exception e) {
                        log.warn("could not parse package version '{}'. skipping", line.substring(1), e);
                    }
                } else if (line.isEmpty()) { //new package. Add the new package to the map and prepare a new one.
                    // A blank line ends the stanza; incomplete stanzas are dropped inside
                    // addDPKGFeature.
                    addDPKGFeature(packagesMap, pkg, inBase, installed);
                    pkg = new DpkgPackage();
                }
            }
        }

        //end of the file (it does not have an empty line to trigger the above logic so... repeat)
        addDPKGFeature(packagesMap, pkg, inBase, installed);
    }

    /**
     * Needs a version plus a package name or a source name. With both names the result is
     * "source/name", e.g. source "openssl" and package "libssl1.1" give "openssl/libssl1.1"; with
     * only one, that one is used.
     */
    private static void addDPKGFeature(Map<String, FeatureVersion> packagesMap, DpkgPackage pkg, boolean inBase, boolean installed) {
        if ((StringUtils.isNotEmpty(pkg.getPkgName()) || StringUtils.isNotEmpty(pkg.getSource())) && StringUtils.isNotEmpty(pkg.getVersion())) {
            String name = StringUtils.isNotEmpty(pkg.getPkgName()) && StringUtils.isNotEmpty(pkg.getSource()) ? pkg.getSource() + "/" + pkg.getPkgName() :
                            (StringUtils.isNotEmpty(pkg.getSource()) ? pkg.getSource() : pkg.getPkgName());
            Version ver = Version.newVersion(pkg.getVersion());
            FeatureVersion fv = new FeatureVersion(name, ver, inBase);
            // Files from status.d pass unconditionally; entries from the status file need the
            // installed status text.
            if (installed || StringUtils.contains(pkg.getStatus(), INSTALLED_STATUS)) { //save only installed packages
                packagesMap.put(fv.getPackage() + "#" + fv.getVersion().toString(), fv);
            }
        }
    }

    /**
     * Mutable holder for the fields of one dpkg stanza while it is being read; the version is kept
     * as a normalised string.
     */
    public static class DpkgPackage {
        private String pkgName;
        private String status;
        private String source;
        private String version;

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    /**
     * PIP packages
     */
    private static List<FeatureVersion> detectOthers(Map<String, FeatureFile> files) {

        // The entry is looked up under the literal key "others_modules", not a normalised path.
        FeatureFile f = files.get("others_modules");
        if (f == null) {
            return Collections.emptyList();
        }

        Map<String, FeatureVersion> packagesMap = new HashMap<>();

        try (Scanner scanner = new Scanner(new ByteArrayInputStream(f.getData()))) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                Matcher m = PIP_PACKAGES_REGEXP.matcher(line);
                if (!m.find() || m.groupCount() < 2) {
                    continue;
                }
                FeatureVersion pkg = new FeatureVersion();
                // Names are lowercased, so "Django (4.2)" and "django (4.2)" collapse into one
                // entry.
                pkg.setPackage(m.group(1).toLowerCase());
                try {
                    pkg.setVersion(Version.newVersion(m.group(2)));
                } catch (IllegalArgumentException e) {
                    log.warn("could not parse package version '{}': {}. skipping", m.group(2), e.getMessage(), e);
                    continue;
                }
                pkg.setInBase(f.isInBase());
                packagesMap.put(pkg.getPackage() + "#" + pkg.getVersion().toString(), pkg);
            }
        }

        return new ArrayList<>(packagesMap.values());
    }
}
