package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a yarn.lock files and outputs a JSON representation of it. It also reads the package.json file in the same
 * directory of the yarn.lock file in order to include the main project's information in the JSON.
 * <p>
 * Warning: This reader assumes that the yarn.lock file is always correct. In case of incorrect format, it will throw
 * exceptions.
 */
class YarnLockFileReader implements NpmManifestFileReader {
  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  /**
   * matches dependencies in the dependencies: section as:
   * <code>
   * "@babel/core@^7.0.0-0":
   *   version "7.4.5"
   *   [...]
   *   dependencies:
   *       "@babel/code-frame" "^7.0.0"
   *       "@babel/generator" "^7.4.0"
   *       "@babel/helpers" "^7.5.5"
   *       "@babel/parser" "^7.4.5"
   *       "@babel/template" "^7.4.4"
   *       "@babel/traverse" "^7.4.5"
   *       "@babel/types" "^7.4.4"
   *       tslib me@3.2.1
   *       string_decoder "^1.1.1"
   *       accepts "~1.3.5"
   *   [...]
   * </code>
   */
  private static final Pattern DEPENDENCY_PATTERN = Pattern.compile("\"?(?<name>[^\\s\"]*)\"?\\s+\"?(?<specifier>[^\"]*)\"?");

  private final NpmDependencies.NpmDependenciesSerializer serializer = new NpmDependencies.NpmDependenciesSerializer();

  /**
   * Parses the yarn.lock file and returns it in a JSON String.
   * @param file yarn.lock file to be read.
   * @return JSON String with the serialized NpmDependencies
   */
  @Override
  public String read(final TFile file) {
    Map<String, NpmDependency> npmDependencyByNameSpecifier = new HashMap<>();
    Map<String, List<String>> directByNameSpecifier = new HashMap<>();

    // Keeps entries in file order; the transitive pass fills these same objects in place.
    Set<NpmDependency> dependencies = new LinkedHashSet<>();

    // Read yarn.lock file line by line to fill the npmDependencyByNameSpecifier
    // and directByNameSpecifier maps.
    Iterator<String> iterator = FileUtils.readLines(file).listIterator();
    while (iterator.hasNext()) {
      String line = iterator.next();
      // Only entry headers match; inner lines like "@babel/code-frame" "^7.0.0" have no trailing
      // colon.
      if (line.contains("@") && line.endsWith(":")) { // line is of format "name@specifier:" and nothing else.
        NpmDependency dependency = parseDependency(line, npmDependencyByNameSpecifier, directByNameSpecifier, iterator);
        if (dependency != null) {
          dependencies.add(dependency);
        }
      }
    }

    // Fill all the transitive dependencies recursively.
    Map<String, NpmDependency> processedNpmDependencyByNameSpecifier = new HashMap<>();
    // Every key is visited, so each entry gets its children even if nothing else refers to it.
    for (String nameSpecifier : npmDependencyByNameSpecifier.keySet()) {
      process(processedNpmDependencyByNameSpecifier, npmDependencyByNameSpecifier, directByNameSpecifier, nameSpecifier);
    }

    NpmDependencies npmDependencies = createNpmDependencies(file, dependencies);

    return gson.toJson(serializer.serialize(npmDependencies));
  }

  private NpmDependencies createNpmDependencies(final TFile file, final Set<NpmDependency> dependencies) {
    NpmDependencies npmDependencies = new NpmDependencies();

    JavascriptScannerResult packageJson = new JavascriptPackageJsonProcessor().readPackageJsonGivenSibling(file);
    if (packageJson != null) {
      npmDependencies.name = packageJson.getName().toString();
      npmDependencies.version = packageJson.getVersion().toString();
    }

    npmDependencies.dependencies = dependencies;
    return npmDependencies;
  }

  private NpmDependency process(Map<String, NpmDependency> processedNpmDependencyByNameSpecifier, Map<String, NpmDependency> npmDependencyByNameSpecifier,
      Map<String, List<String>> directByNameSpecifier, String nameSpecifier) {
    NpmDependency dependency = processedNpmDependencyByNameSpecifier.get(nameSpecifier);
    if (dependency != null) {
      return dependency;
    }

    dependency = npmDependencyByNameSpecifier.get(nameSpecifier);

    // Registered before recursing so a cycle returns the partly filled object instead of recursing
    // forever.
    processedNpmDependencyByNameSpecifier.put(nameSpecifier, dependency);

    List<String> direct = directByNameSpecifier.get(nameSpecifier);
    if (direct != null) {
      for (String directNameSpecifier : direct) {
        dependency.dependencies.add(process(processedNpmDependencyByNameSpecifier, npmDependencyByNameSpecifier, directByNameSpecifier, directNameSpecifier));
      }
    }

    return dependency;
  }

  private NpmDependency parseDependency(String packageIdLineSource, Map<String, NpmDependency> npmDependencyByNameSpecifier, Map<String, List<String>> directByNameSpecifier,
                                        Iterator<String> iterator) {
    String packageId = null;
    String version = null;
    String line = null;

    String packageIdLine = packageIdLineSource;

    // <code>"@github/local-action@github:./__tests__/fixtures/testing-action#master":</code>
    String[] nameSpecifiers = packageIdLine.substring(0, packageIdLine.length() - 1).split(",");

    if (nameSpecifiers.length > 1) {
      // We won't have a second pass to extract the package id, so we take the first one.
      packageIdLine = nameSpecifiers[0];
    }

    // The last '@' keeps a scope prefix, so "@babel/core@^7.0.0" gives "@babel/core".
    int index = packageIdLine.lastIndexOf("@");
    if (index > -1) {
      // Everything before the last '@' is the package id, the rest is the version specifier.
      packageId = removeQuotes(packageIdLine.substring(0, index));
    }

    // Reads the entry's lines until an empty line, a line ending with ":" or EOF,
    // picking up the version on the way.
    List<String> direct = new ArrayList<>();
    while (iterator.hasNext()) {
      line = iterator.next().trim();

      // An empty line ends the entry; a line ending with ":" ends it or starts a sub-section.
      if (line.isEmpty() || line.endsWith(":")) {
        // The line that stops the loop stays in line, so the dependencies: check below can see it.
        break;
      }

      // version "6.0.1" ex.: "6.0.1"
      if (line.startsWith("version")) {
        // Only "version" plus a single token is accepted; "version "6.0.1"" yields 6.0.1.
        String[] tokens = line.split(" ");
        if (tokens.length == 2) {
          version = removeQuotes(tokens[1].trim());
        }
      }
    }

    // Only the dependencies: sub-section is read; any other sub-section ends the entry here.
    if (line != null && line.startsWith("dependencies:")) {
      // Reads the lines until an empty line, a line ending with ":" or EOF.
      // <code>
      // dependencies:
      //     "@babel/highlight" "^7.0.0"
      //     semver "^5.6.0"
      // </code>
      while (iterator.hasNext()) {

        line = iterator.next().trim();
        // End of the dependencies section.
        if (line.isEmpty() || line.endsWith(":")) {
          break;
        }
        Matcher matcher = DEPENDENCY_PATTERN.matcher(line);
        if (matcher.find()) {
          // Built without quotes to match the keys stored below; "@babel/highlight" "^7.0.0"
          // becomes @babel/highlight@^7.0.0.
          String nameSpecifier = matcher.group("name") + "@" + matcher.group("specifier");
          direct.add(nameSpecifier);
        }
      }
    }

    // An entry missing an id or a version is not stored and returns null, so it is not emitted.
    if (packageId != null && version != null) {
      NpmDependency npmDependency = new NpmDependency(packageId, version);
      for (String s: nameSpecifiers) {
        npmDependencyByNameSpecifier.put(removeQuotes(s.trim()), npmDependency);
        // All specifiers of one header share the same dependency object and the same child list.
        directByNameSpecifier.put(removeQuotes(s.trim()), direct);
      }
      return npmDependency;
    }
    return null;
  }

  private String removeQuotes(final String input) {
    // Strips every quote in the string, not just the surrounding pair.
    return input.replaceAll("\"", "");
  }
}
