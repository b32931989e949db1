/*
 * Collects assignments of a constant or GString to a plain name or a property expression while the
 * syntax tree is walked. Each one becomes a Property with its name, source text, enclosing call
 * path and location, and is added to the shared BuildModel. Assignments with any other right side,
 * or any other left side, add nothing.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.Property;

import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;

/**
 * A {@link BaseCodeVisitor} that collects properties given a literal value: ext { name = 'value' },
 * ext.name = 'value', project.ext.name = 'value' and def name = 'value'.
 */
public class PropertyVisitor extends BaseCodeVisitor {

    public PropertyVisitor(final BuildModel model) {
        super(model);
    }

    @Override
    public void visitBinaryExpression(final BinaryExpression expression) {
        final Expression left = expression.getLeftExpression();
        final Expression right = expression.getRightExpression();
        // Only = counts, not += or other operators, and only a constant or GString on the right.
        if ("=".equals(expression.getOperation().getText())
                && (right instanceof ConstantExpression || right instanceof GStringExpression)) {
            String name = null;
            if (left instanceof VariableExpression) {
                name = ((VariableExpression) left).getName();
            } else if (left instanceof PropertyExpression) {
                // For ext.name or project.ext.name the last property name is taken, so both give
                // name.
                name = ((PropertyExpression) left).getPropertyAsString();
            }
            if (name != null) {
                // The call path records the enclosing calls, e.g. ext for an assignment inside ext
                // { }, and is empty at top level.
                final Property property = new Property(model)
                        .setName(name)
                        .setValue(right.getText())
                        .setCallPath(getDependencyCallPath());
                // The location setters come after the Property setters because they return
                // LocationAware.
                property
                        .setLineNumber(expression.getLineNumber())
                        .setColumnNumber(expression.getColumnNumber())
                        .setLastLineNumber(expression.getLastLineNumber())
                        .setLastColumnNumber(expression.getLastColumnNumber());
                model.addProperty(property);
            }
        }
        // Visiting on into both sides lets nested assignments be found as well.
        super.visitBinaryExpression(expression);
    }
}
