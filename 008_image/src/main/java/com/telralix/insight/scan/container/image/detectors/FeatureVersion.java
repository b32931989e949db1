/*
 * Holds one detected package as a mutable bean: its name, its parsed version and whether the file
 * it was read from came from the base image.
 */
package com.telralix.insight.scan.container.image.detectors;

import com.telralix.insight.scan.container.image.vendor.originator.share.utils.Version;

/**
 * An installed package found in an image: its name, version and whether it comes from the base image.
 */
public class FeatureVersion {

    private String packageName;

    private Version version;

    private boolean inBase;

    /**
     * Leaves the name and version null and inBase false until the setters run.
     */
    public FeatureVersion() {
    }

    public FeatureVersion(String packageName, Version version, boolean inBase) {
        this.packageName = packageName;
        this.version = version;
        this.inBase = inBase;
    }

    /**
     * The accessor pair is named package although the field is packageName, so bean tools see a
     * property called package.
     */
    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public boolean isInBase() {
        return inBase;
    }

    public void setInBase(boolean inBase) {
        this.inBase = inBase;
    }
}
