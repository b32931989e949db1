/*
 * Holds a declared version: the plain value string and, for version blocks, the optional strictly,
 * require, prefer and reject constraints. The value has no setter, so it can only come from the
 * constructor.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

public class Version {

    private String value;
    private VersionConstraint strictly;
    private VersionConstraint require;
    private VersionConstraint prefer;
    private ListVersionConstraint reject;

    public Version(final String value) {
        this.value = value;
    }

    /**
     * Leaves value null; used when a dependency has no version part or gets its version only from
     * constraints in a version block.
     */
    public Version() {
    }

    public String getValue() {
        return value;
    }

    public VersionConstraint getStrictly() {
        return strictly;
    }

    public void setStrictly(final VersionConstraint strictly) {
        this.strictly = strictly;
    }

    public VersionConstraint getRequire() {
        return require;
    }

    public void setRequire(final VersionConstraint require) {
        this.require = require;
    }

    public VersionConstraint getPrefer() {
        return prefer;
    }

    public void setPrefer(final VersionConstraint prefer) {
        this.prefer = prefer;
    }

    public ListVersionConstraint getReject() {
        return reject;
    }

    public void setReject(final ListVersionConstraint reject) {
        this.reject = reject;
    }

    @Override
    public String toString() {
        // Lists only the constraints that are set, so value '1.0' with just prefer set prints
        // {value='1.0', prefer='...'}.
        return "{" +
                "value='" + value + '\'' +
                (strictly != null ? ", strictly='" + strictly + '\'' : "") +
                (require != null ? ", require='" + require + '\'' : "") +
                (prefer != null ? ", prefer='" + prefer + '\'' : "") +
                (reject != null ? ", reject='" + reject + '\'' : "") +
                '}';
    }
}
