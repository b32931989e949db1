/*
 * Turns a Swift Package.resolved JSON file into an SBOM JSON string. process reads the file as
 * UTF-8 and parses it with Gson. The registered deserializer picks where the pins live from the
 * top-level "version" field. createBomComponents then filters the pins and builds a library
 * component with a swift purl for each one it keeps. The FileVisitor supplies both the logger and
 * the inclusion check for repository URLs. Any failure is rethrown wrapped in a RuntimeException.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class SwiftPackageResolvedProcessor {

    private static final Pattern URL_PATTERN = Pattern.compile("^(.+?)://|(\\.git)|(.+?(?=@))|@");
    /**
     * Rewrites the scp-style colon that comes before an owner/repo pair into a slash, so
     * "github.com:apple/swift-log" becomes "github.com/apple/swift-log" and matches the https
     * form.
     */
    private static final Pattern COLON_PATTERN = Pattern.compile(":(?=[a-zA-Z0-9\\-.]+/[a-zA-Z0-9\\-.]+)");

    /**
     * The custom adapter only routes to the right sub-object. The deserializer itself uses a plain
     * Gson without this adapter, so it does not call itself again.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(SwiftResolvedPackages.class, new SwiftResolvedPackagesDeserializer())
            .create();
    private final FileVisitor fileVisitor;
    private final Logger log;


    public SwiftPackageResolvedProcessor(final FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
    }

    public String process(final TFile file) {
        log.debug("Processing swift package.resolved file: {}", file.getAbsolutePath());
        
        // Read the contents from the file
        try (final Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {

            // The result is null for an empty file or when the deserializer does not recognize the
            // version, and process then returns null.
            final SwiftResolvedPackages result = gson.fromJson(reader, SwiftResolvedPackages.class);
            if (result != null) {
                // Components are collected in a LinkedHashSet, so they keep pin order and
                // duplicates collapse.
                return SbomUtils.createSbomJsonString(new ArrayList<>(createBomComponents(result.swiftPackages)));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    private Set<Component> createBomComponents(final List<SwiftPackage> swiftPackages) {
        final Set<Component> components = new LinkedHashSet<>();
        if (swiftPackages != null && !swiftPackages.isEmpty()) {
            for (SwiftPackage swiftPackage : swiftPackages) {
                // A pin is kept only if it has a state, a non-blank version and a non-blank URL,
                // and only if the visitor accepts the URL.
                if (isValidPackage(swiftPackage) && isNotSensitiveContent(swiftPackage.repositoryURL)) {
                    final Component component =
                            createBasicComponent(swiftPackage.repositoryURL, swiftPackage.state.version);

                    if (component != null) {
                        components.add(component);
                    }
                }
            }
        }
        return components;
    }

    private Component createBasicComponent(final String url, final String version) {
        // The patterns must run in this order. Stripping "git@" has to happen before the colon
        // rewrite can see the host:owner/repo shape.
        String processedUrl = URL_PATTERN.matcher(url).replaceAll("");
        processedUrl = COLON_PATTERN.matcher(processedUrl).replaceAll("/");
        processedUrl = StringUtils.removeEnd(processedUrl, "/");
        final Component component = SbomUtils.createLibraryComponent(processedUrl, version);

        try {
            final PackageURLBuilder packageURLBuilder = PackageURLBuilder.aPackageURL()
                    .withType("swift")
                    .withName(component.getName())
                    .withVersion(component.getVersion());

            // If the name or version is not valid for a package URL, the builder throws. The
            // component is then dropped, not added without a purl.
            component.setPurl(packageURLBuilder.build().canonicalize());
            return component;
        } catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the package.resolved file", e);
            return null;
        }
    }

    private boolean isValidPackage(final SwiftPackage swiftPackage) {
        return swiftPackage != null
                && swiftPackage.state != null
                && StringUtils.isAnyBlank(swiftPackage.state.version, swiftPackage.repositoryURL) == false;
    }

    private boolean isNotSensitiveContent(final String url) {
        return fileVisitor.includeResourceName(url);
    }

    public static final class SwiftResolvedPackages {
        @SerializedName("pins")
        public List<SwiftPackage> swiftPackages;
    }

    public static final class SwiftPackage {
        // Read from either the repositoryURL or the location key
        @SerializedName(value = "repositoryURL", alternate = "location")
        public String repositoryURL;
        @SerializedName("state")
        public SwiftPackageState state;
    }

    public static final class SwiftPackageState {
        @SerializedName("version")
        public String version;
    }

    // Handles the version 1, version 2 and version 3 formats for this file type
    public class SwiftResolvedPackagesDeserializer implements JsonDeserializer<SwiftResolvedPackages> {
        @Override
        public SwiftResolvedPackages deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            String versionString = null;
            if (jsonObject.has("version")) {
                versionString = jsonObject.get("version").getAsString();
            }
            // A missing or non-numeric "version" becomes -1, which falls to the default branch. A
            // JSON number such as 2 reads as the string "2" and parses normally.
            final int version = NumberUtils.toInt(versionString, -1);
            switch (version) {
                case 1: {
                    // Version 1 nests the pins under "object". If that key is absent, the method
                    // falls through and returns null.
                    if (jsonObject.has("object")) {
                        return new Gson().fromJson(jsonObject.get("object"), SwiftResolvedPackages.class);
                    }
                    break;
                }
                case 2:
                case 3: {
                    // Versions 2 and 3 keep the pins at the top level.
                    return new Gson().fromJson(jsonElement, SwiftResolvedPackages.class);
                }
                default:
                    log.debug("Unrecognized version in the package.resolved file: {}", versionString);
            }
            return null;
        }
    }
}
