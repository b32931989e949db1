package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A constraint with several values, such as the versions given to reject.
 */
public class ListVersionConstraint extends LocationAware {

    private final List<String> values = new ArrayList<>();

    public void addValue(final String value) {
        values.add(value);
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
