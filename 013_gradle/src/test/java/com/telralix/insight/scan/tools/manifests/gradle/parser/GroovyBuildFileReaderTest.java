/*
 * Parses a sample Groovy build script with GroovyBuildFileReader and checks the resulting
 * BuildModel. It covers the external dependencies in declaration order, with configuration,
 * coordinates, classifier and extension. It also covers rich version constraints with their
 * locations, the compile-scope configurations, and properties from ext. The same file is read
 * again through a TFile, and a script with a syntax error must throw.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GroovyBuildFileReaderTest {

    private static final String BUILD = String.join("\n",
            "ext {",
            "  junitVersion = '4.13.2'",
            "}",
            "configurations {",
            "  myCompile",
            "  implementation.extendsFrom myCompile",
            "}",
            "dependencies {",
            "  implementation 'com.google.guava:guava:31.1-jre'",
            "  testImplementation group: 'junit', name: 'junit', version: junitVersion",
            "  implementation('org.slf4j:slf4j-api') {",
            "    version {",
            "      strictly '[1.7, 1.8['",
            "      prefer '1.7.36'",
            "      reject '1.7.0', '1.7.1'",
            "    }",
            "  }",
            "  runtimeOnly 'com.acme:tools:1.0:sources@zip'",
            "  implementation files('libs/local.jar')",
            "  implementation project(':core')",
            "  implementation('org.x:y:2.0') { exclude group: 'org.z', module: 'w' }",
            "}");

    @TempDir
    Path dir;

    /**
     * Renders a dependency as configuration, then group:name:version:classifier@extension. A
     * missing classifier shows as empty and a missing version as null.
     */
    private static String coordinates(ExternalDependency d) {
        return d.getConfigurationName() + " " + d.getGroup() + ":" + d.getName() + ":" + d.getVersionString() + ":"
                + d.getClassifier() + "@" + d.getExtension();
    }

    @Test
    void readsDependenciesConfigurationsAndProperties() throws IOException {
        BuildModel model = new GroovyBuildFileReader().read(Files.writeString(dir.resolve("build.gradle"), BUILD));

        List<String> dependencies = model.getDependencies().stream().map(GroovyBuildFileReaderTest::coordinates)
                .collect(Collectors.toList());
        // Map notation is read like a string, and a variable version keeps its $ form. A version
        // given only inside version { } leaves the version string null, and jar is the default
        // extension. The exclude clause's group and module do not become a dependency.
        assertEquals(List.of(
                "implementation com.google.guava:guava:31.1-jre:@jar",
                "testImplementation junit:junit:$junitVersion:@jar",
                "implementation org.slf4j:slf4j-api:null:@jar",
                "runtimeOnly com.acme:tools:1.0:sources@zip",
                "implementation org.x:y:2.0:@jar"), dependencies);
        ExternalDependency slf4j = model.getDependencies().get(2);
        assertEquals("[1.7, 1.8[", slf4j.getVersion().getStrictly().getValue());
        assertEquals("1.7.36", slf4j.getVersion().getPrefer().getValue());
        assertEquals(List.of("1.7.0", "1.7.1"), slf4j.getVersion().getReject().getValues());
        assertEquals(13, slf4j.getVersion().getStrictly().getLineNumber());
        assertEquals("dependencies.implementation", model.getDependencies().get(0).getCallPath());
        assertEquals(9, model.getDependencies().get(0).getLineNumber());

        // myCompile, declared in configurations { } and extended by implementation, is in the
        // compile-scope set.
        assertTrue(model.getCompileScopeConfigurations().contains("myCompile"));
        // api is in the set even though the script never names it.
        assertTrue(model.getCompileScopeConfigurations().contains("api"));
        assertEquals("junitVersion", model.getProperties().get(0).getName());
        assertEquals("4.13.2", model.getProperties().get(0).getValue());
    }

    @Test
    void readsFilesInsideArchivesAlike() throws IOException {
        Path file = Files.writeString(dir.resolve("build.gradle"), BUILD);

        // A TFile is read just like a Path and gives the same five dependencies.
        assertEquals(5, new GroovyBuildFileReader().read(new TFile(file.toFile())).getDependencies().size());
    }

    @Test
    void syntaxErrorsFail() throws IOException {
        // The closing brace of dependencies is missing.
        Path file = Files.writeString(dir.resolve("build.gradle"), "dependencies { implementation 'a:b:1' ");

        assertThrows(CompilationFailedException.class, () -> new GroovyBuildFileReader().read(file));
    }
}
