/*
 * Mutable holder that a build-file reader fills while walking one file. It keeps the file itself,
 * dependencies and properties in the order found, the configurations counted as compile scope, and
 * which configurations extend which. The getters return the live collections, so changes made
 * through them go into the model.
 */
package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What was read from one build file: its dependencies, properties and configurations.
 */
public class BuildModel {

    private File buildFile;

    private final List<ExternalDependency> dependencies = new ArrayList<>();

    private final List<Property> properties = new ArrayList<>();

    /**
     * A LinkedHashSet keeps first-seen order and ignores a configuration added twice.
     */
    private final Set<String> compileScopeConfigurations = new LinkedHashSet<>();

    /**
     * Configuration name to the configurations it extends from.
     */
    private final Map<String, List<String>> configurationMap = new LinkedHashMap<>();

    public File getBuildFile() {
        return buildFile;
    }

    public void setBuildFile(final File buildFile) {
        this.buildFile = buildFile;
    }

    public List<ExternalDependency> getDependencies() {
        return dependencies;
    }

    public void addDependency(final ExternalDependency dependency) {
        dependencies.add(dependency);
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void addProperty(final Property property) {
        properties.add(property);
    }

    public Set<String> getCompileScopeConfigurations() {
        return compileScopeConfigurations;
    }

    public void addCompileScopeConfiguration(final String configuration) {
        compileScopeConfigurations.add(configuration);
    }

    public Map<String, List<String>> getConfigurationMap() {
        return configurationMap;
    }

    /**
     * Records that {@code configuration} extends from {@code parent}.
     */
    public void addConfigurationMapping(final String configuration, final String parent) {
        // The list is created on a configuration's first mapping and later parents are appended.
        // For example, (implementation, a) then (implementation, b) gives implementation -> [a,
        // b], and a repeated pair is stored twice.
        configurationMap.computeIfAbsent(configuration, name -> new ArrayList<>()).add(parent);
    }
}
