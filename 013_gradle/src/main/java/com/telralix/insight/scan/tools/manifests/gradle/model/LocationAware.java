/*
 * Base for parsed build-file elements that records where each one was declared: start line and
 * column, and last line and column. Each setter returns this, so a reader can chain the four calls
 * after building the element.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * Something declared in a build file, with the place of its declaration (lines and columns start at 1).
 */
public abstract class LocationAware {

    /**
     * All four stay 0 until set, which no real position has, since positions start at 1.
     */
    private int lineNumber;
    private int columnNumber;
    private int lastLineNumber;
    private int lastColumnNumber;

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * The setters return LocationAware, not the subclass. Chained location calls must therefore
     * come after any subclass setters.
     */
    public LocationAware setLineNumber(final int lineNumber) {
        this.lineNumber = lineNumber;
        return this;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public LocationAware setColumnNumber(final int columnNumber) {
        this.columnNumber = columnNumber;
        return this;
    }

    public int getLastLineNumber() {
        return lastLineNumber;
    }

    public LocationAware setLastLineNumber(final int lastLineNumber) {
        this.lastLineNumber = lastLineNumber;
        return this;
    }

    public int getLastColumnNumber() {
        return lastColumnNumber;
    }

    public LocationAware setLastColumnNumber(final int lastColumnNumber) {
        this.lastColumnNumber = lastColumnNumber;
        return this;
    }

    @Override
    public String toString() {
        return ", lineNumber=" + lineNumber +
                ", columnNumber=" + columnNumber +
                ", lastLineNumber=" + lastLineNumber +
                ", lastColumnNumber=" + lastColumnNumber;
    }
}
