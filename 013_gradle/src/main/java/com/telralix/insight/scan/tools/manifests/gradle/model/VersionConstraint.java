/*
 * Holds one rich-version value, such as strictly or prefer, with its location; toString returns
 * the value unchanged.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * One rich version constraint, such as strictly '[1.0, 2.0['.
 */
public class VersionConstraint extends LocationAware {

    private final String value;

    public VersionConstraint(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
