/*
 * Checks that PropertiesFileReader reads gradle.properties in the Java properties format. Lines
 * starting with # or ! are skipped, and = or : separates key from value with the surrounding
 * spaces trimmed. A trailing backslash joins the next line after dropping its leading spaces.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.Property;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PropertiesFileReaderTest {

    @TempDir
    Path dir;

    @Test
    void readsPropertiesWithContinuationsAndLocations() throws IOException {
        Path file = Files.writeString(dir.resolve("gradle.properties"), String.join("\n",
                "# comment",
                "org.gradle.jvmargs = -Xmx2g",
                "kotlin.version:1.9.22",
                "list=a, \\",
                "  b, \\",
                "",
                "  c",
                "! other comment",
                "escaped\\=key=v"));

        List<Property> properties = new PropertiesFileReader().read(file).getProperties();

        // The escaped = stays in the key as written, backslash included. The blank line inside the
        // continuation does not end the list value.
        assertEquals(List.of("org.gradle.jvmargs=-Xmx2g", "kotlin.version=1.9.22", "list=a, b, c", "escaped\\=key=v"),
                properties.stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.toList()));
        Property list = properties.get(2);
        // The joined entry spans from its first to its last source line. The last column, 4, is
        // one past the c of the final line.
        assertEquals(4, list.getLineNumber());
        assertEquals(7, list.getLastLineNumber());
        assertEquals(4, list.getLastColumnNumber());
    }
}
