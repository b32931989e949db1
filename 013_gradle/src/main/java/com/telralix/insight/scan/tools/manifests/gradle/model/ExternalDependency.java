/*
 * Holds one dependency found in a build script: its coordinates (group, name, version, classifier,
 * extension), the configuration it was declared under and its call path, plus the BuildModel it
 * belongs to. Setters return this so DependencyVisitor can build an instance in one chain, and
 * source positions come from the inherited LocationAware setters.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * An external dependency as declared in the dependencies block of a gradle build file.
 */
public class ExternalDependency extends LocationAware {

    private String group;

    private String name;

    private Version version;

    /**
     * Stays empty unless the parser finds a classifier: a fourth colon part in string notation, a
     * "classifier" map key, or a classifier call in an artifact block.
     */
    private String classifier = "";

    /**
     * Stays "jar" unless an "@" suffix, an "ext" map key or an extension call in an artifact block
     * replaces it.
     */
    private String extension = "jar";

    private String configurationName;

    private String callPath;

    private final BuildModel model;

    public ExternalDependency(BuildModel model) {
        this.model = model;
    }

    public BuildModel getModel() {
        return model;
    }

    public String getGroup() {
        return group;
    }

    public ExternalDependency setGroup(String group) {
        this.group = group;
        return this;
    }

    public String getName() {
        return name;
    }

    public ExternalDependency setName(String name) {
        this.name = name;
        return this;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Returns null both when no Version was set and when the Version has no value, as for 'g:n'
     * notation, which gets new Version() with a null value.
     */
    public String getVersionString() {
        if (version == null) {
            return null;
        }
        return version.getValue();
    }

    public ExternalDependency setVersion(Version version) {
        this.version = version;
        return this;
    }

    public String getClassifier() {
        return classifier;
    }

    public ExternalDependency setClassifier(String classifier) {
        this.classifier = classifier;
        return this;
    }

    public String getExtension() {
        return extension;
    }

    public ExternalDependency setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public ExternalDependency setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
        return this;
    }

    public String getCallPath() {
        return callPath;
    }

    public ExternalDependency setCallPath(String callPath) {
        this.callPath = callPath;
        return this;
    }

    @Override
    public String toString() {
        return "ExternalDependency{" +
                "group='" + group + '\'' +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", classifier='" + classifier + '\'' +
                ", extension='" + extension + '\'' +
                ", configurationName='" + configurationName + '\'' +
                ", callPath='" + callPath + '\'' +
                super.toString() +
                '}';
    }
}
