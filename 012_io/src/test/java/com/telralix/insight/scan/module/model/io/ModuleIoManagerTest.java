/*
 * Round-trips a Module through ModuleIoManager. writeModule creates missing parent directories and
 * writes XML with the module, its properties, artifacts and nested dependencies, and readModule
 * restores the same tree. readModule must reject three inputs with an IOException: a file whose
 * root is another model element, a root naming an arbitrary Java class, and text that is not XML.
 */
package com.telralix.insight.scan.module.model.io;

import com.telralix.insight.scan.module.model.Artifact;
import com.telralix.insight.scan.module.model.Dependency;
import com.telralix.insight.scan.module.model.Module;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleIoManagerTest
{
  @TempDir
  Path dir;

  private final ModuleIoManager manager = new ModuleIoManager();

  @Test
  void writesAndReadsModuleDescriptor() throws IOException {
    Module module = new Module();
    module.setFormatVersion("1");
    module.setId("com.example:app");
    module.setPathname("app");
    Properties properties = new Properties();
    properties.setProperty("java.version", "17");
    module.setProperties(properties);
    Artifact artifact = new Artifact();
    artifact.setPathname("target/app.jar");
    artifact.setMonitored(true);
    module.getArtifacts().add(artifact);
    Dependency direct = new Dependency();
    direct.setId("com.example:lib");
    direct.setDirect(true);
    Dependency transitive = new Dependency();
    transitive.setId("com.example:base");
    direct.getDependencies().add(transitive);
    module.getDependencies().add(direct);
    // Two directory levels that do not exist yet; the write has to create them.
    File file = dir.resolve("sub/dir/module.xml").toFile();

    manager.writeModule(file, module);
    String xml = Files.readString(file.toPath());
    // Reads back the file just written.
    Module read = manager.readModule(file);

    // formatVersion is the first attribute of the root element.
    assertTrue(xml.startsWith("<module formatVersion=\"1\""), xml);
    assertTrue(xml.contains("<property name=\"java.version\" value=\"17\"/>"), xml);
    assertTrue(xml.contains("<dependency id=\"com.example:lib\" direct=\"true\">"), xml);
    assertEquals("com.example:app", read.getId());
    assertEquals("17", read.getProperties().getProperty("java.version"));
    assertTrue(read.getArtifacts().get(0).isMonitored());
    // The transitive dependency is still nested under the direct one after reading.
    assertEquals("com.example:base", read.getDependencies().get(0).getDependencies().get(0).getId());
  }

  @Test
  void refusesOtherRootsAndForeignTypes() throws IOException {
    Path artifact = Files.writeString(dir.resolve("artifact.xml"), "<artifact pathname=\"a.jar\"/>");
    Path foreign = Files.writeString(dir.resolve("foreign.xml"), "<java.io.File><path>/etc/passwd</path></java.io.File>");
    Path garbage = Files.writeString(dir.resolve("garbage.xml"), "not xml at all");

    // An artifact root is well-formed XML but not a module; the exception message names the file.
    assertEquals("Unsupported file format in " + artifact.toFile(),
        assertThrows(IOException.class, () -> manager.readModule(artifact.toFile())).getMessage());
    // A root element named after a JDK class must not be turned into that object.
    assertThrows(IOException.class, () -> manager.readModule(foreign.toFile()));
    assertThrows(IOException.class, () -> manager.readModule(garbage.toFile()));
  }
}
