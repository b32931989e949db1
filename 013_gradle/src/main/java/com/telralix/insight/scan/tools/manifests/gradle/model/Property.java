/*
 * Holds one key/value entry read from a properties file, with its source span from LocationAware
 * and the BuildModel it belongs to; setters return this for chaining.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * A property as declared in the properties section of gradle.properties files
 */
public class Property extends LocationAware {

    private String name;
    private String value;
    private final BuildModel model;
    /**
     * PropertiesFileReader sets this to an empty string for every entry it creates.
     */
    private String callPath;

    public Property(BuildModel model) {
        this.model = model;
    }

    public BuildModel getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public Property setName(final String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    /**
     * Replaces the whole value; PropertiesFileReader joins a continued line by passing the old
     * value plus the new text.
     */
    public Property setValue(final String value) {
        this.value = value;
        return this;
    }

    public String getCallPath() {
        return callPath;
    }

    public Property setCallPath(final String callPath) {
        this.callPath = callPath;
        return this;
    }

    @Override
    public String toString() {
        return "Property{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", callPath='" + callPath + '\'' +
                super.toString() +
                '}';
    }
}
