package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reader for Gradle properties files.
 * <p>
 * A gradle.properties file consists of key value pairs, defined by a name, a delimiter and a value. The delimiter
 * can be either '=' or ':'. A line can end with a backslash if the value should continue in the next line.
 * <p>
 * Whitespaces between the key and the delimiter are ignored.
 * <p>
 * Example:
 *     key = value
 *     key=value
 *     key=value continues \
 *   in the next line
 */
public class PropertiesFileReader {

    /**
     * Matches the first '=' or ':' not preceded by a backslash, so escaped delimiters stay in the
     * key. A preceding character is required, so a line starting with the delimiter has no match.
     * Example: "key=value" matches "y=" at 2, and the delimiter index is 3.
     */
    private static final Pattern propertyDelimiter = Pattern.compile("[^\\\\][=:]");

    public BuildModel read(Path filePath) throws IOException {
        BuildModel model = new BuildModel();
        model.setBuildFile(filePath.toFile());
        Property currentProperty;

        // FileReader decodes with the platform default charset, unlike the UTF-8 decoding of build
        // files.
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath.toFile()))) {

            String line;
            int lineNumber = 0;
            currentProperty = null;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // The length is taken before indentation is stripped, so end columns count the
                // original line.
                final int lineLength = line.length();
                if (!line.isEmpty()) {
                    line = line.replaceAll("^\\s+", "");
                }
                // Blank and comment lines are skipped and do not end a continued property.
                if (line.isEmpty() || //empty line
                        line.startsWith("#") ||
                        line.startsWith("!")) {
                    continue;
                }
                Matcher matcher = propertyDelimiter.matcher(line);
                if (matcher.find()) {
                    // A line containing a delimiter always starts a new property, even if the
                    // previous line ended with a backslash.
                    currentProperty = createNewProperty(line, matcher.start() + 1, model, lineNumber, lineLength,
                            currentProperty);
                } else if (currentProperty != null) {
                    // A line without a delimiter is appended to the pending property. If none is
                    // pending, the line is dropped. The pending property stays current until the
                    // next delimited line or end of file.
                    addToCurrentProperty(currentProperty, line, lineNumber, lineLength);
                }
            }
            // A property still pending at end of file, i.e. one whose last line ended with a
            // backslash, is added here.
            if (currentProperty != null) {
                model.addProperty(currentProperty);
            }
        }

        return model;
    }

    private void addToCurrentProperty(Property previousProperty, String line,
            int lineNumber, final int lineLength) {

        // Joined with no separator. "a \" followed by "b" gives "a " + "b" = "a b".
        String rightExpression = trimStringValue(line);
        previousProperty.setValue(previousProperty.getValue() + rightExpression);
        previousProperty.setLastLineNumber(lineNumber);
        // One past the original line length, matching createNewProperty.
        previousProperty.setLastColumnNumber(lineLength + 1);
    }

    /**
     * Parse a properties entry and return it as a {@link Property} object. Also add the previous property
     * (if one exists) as well as the finished {@link Property}, if it fits in one line.
     *
     * @param line The input line
     * @param index The index where the key-value delimiter is at
     * @param model The build model to add the current property to
     * @param lineNumber The line number where the property starts
     * @return The new property object, if it spans several lines, null otherwise
     */
    private Property createNewProperty(String line, int index, BuildModel model, int lineNumber,
            final int lineLength, final Property previousProperty) {

        if (previousProperty != null) {
            //this is a new property entry, so add the previous one to the model
            model.addProperty(previousProperty);
        }

        Property property = new Property(model);
        // The key is fully trimmed, while the value loses only leading whitespace and a trailing
        // backslash. Trailing spaces stay in the value.
        String leftExpression = line.substring(0, index)
                .trim();
        String rightExpression = trimStringValue(line.substring(index + 1));

        property
                .setName(leftExpression)
                .setValue(rightExpression)
                .setCallPath("");

        property
                .setLineNumber(lineNumber)
                .setColumnNumber(1)
                .setLastLineNumber(lineNumber)
                .setLastColumnNumber(lineLength + 1);

        // A trailing backslash means the value continues, so the property is returned to collect
        // later lines.
        if (!line.endsWith("\\")) {
            model.addProperty(property);
            return null;
        }
        return property;
    }

    private String trimStringValue(final String input) {
        return input
                .replaceAll("^\\s+", "") // leading whitespaces can be ignored
                .replaceAll("\\\\$", ""); //if a line ends with backslash, it continues in the next line
    }
}
