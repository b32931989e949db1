/*
 * Walks the Groovy AST of a build script and adds to the BuildModel each external dependency
 * declared inside a dependencies block. String notation such as 'group:name:version' is read in
 * visitArgumentlistExpression and map notation in visitMapExpression, and each dependency built
 * there becomes lastDependency. Method calls inside a following version or artifact block,
 * delivered through childVisitMethodCallExpression, then refine that last dependency. Whether the
 * walk is inside dependencies, version, artifact or an exclude clause comes from the
 * BaseCodeVisitor context checks, and after their own work the visit methods call the superclass
 * so the walk reaches nested expressions.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.ExternalDependency;
import com.telralix.insight.scan.tools.manifests.gradle.model.ListVersionConstraint;
import com.telralix.insight.scan.tools.manifests.gradle.model.LocationAware;
import com.telralix.insight.scan.tools.manifests.gradle.model.Version;
import com.telralix.insight.scan.tools.manifests.gradle.model.VersionConstraint;

import java.util.List;

import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;

/**
 * A {@link BaseCodeVisitor} that collects all declared dependencies.
 */
public class DependencyVisitor extends BaseCodeVisitor {

    /**
     * When walking the tree, it's easier to keep track of the last known {@link ExternalDependency} object
     * instead of passing it around in the stack. This is needed to handle the expanded dependency syntax, where
     * the dependency declaration is followed by artifact or version blocks that refine it.
     */
    private ExternalDependency lastDependency;

    public DependencyVisitor(BuildModel model) {
        super(model);
    }

    @Override
    public void childVisitMethodCallExpression(final MethodCallExpression methodCallExpression) {
        // Both handlers run for every call; each checks its own context and does nothing outside
        // it.
        handleExpandedArtifactSyntax(methodCallExpression);
        handleExpandedVersionSyntax(methodCallExpression);
    }

    private void handleExpandedVersionSyntax(final MethodCallExpression methodCallExpression) {
        // A constraint seen before any dependency has been recorded is dropped, since there is
        // nothing to attach it to.
        if (lastDependency != null && isInVersion() && isInDependencies()) {
            final Expression arguments = methodCallExpression.getArguments();
            if (arguments instanceof ArgumentListExpression) {
                final ArgumentListExpression argumentListExpression = (ArgumentListExpression) arguments;

                // version { ... } encloses a block that defines several constraints. We're interested in
                // 'strictly', 'require', 'prefer' and 'reject'. These lookups happen here.
                if (argumentListExpression.getExpressions().size() > 0) {
                    // Each constant or GString argument is applied in turn: for strictly, require
                    // and prefer a later argument overwrites an earlier one, while reject adds
                    // every one, so reject '1.0', '1.1' leaves both values in the list.
                    for (Expression expression : argumentListExpression) {
                        if (expression instanceof ConstantExpression || expression instanceof GStringExpression) {

                            // A map declaration without a version key leaves the version null, so
                            // an empty Version is made here to hold the constraints; this happens
                            // before the method name is checked, so even an unmatched call creates
                            // it.
                            if (lastDependency.getVersion() == null) {
                                lastDependency.setVersion(new Version());
                            }
                            final String method = methodCallExpression.getMethod()
                                    .getText();
                            switch (method) {
                                // The constraint's location is that of the whole method call, not
                                // only of its argument.
                                case "strictly": {
                                    // strictly "..."
                                    final VersionConstraint strictlyConstraint = new VersionConstraint(expression.getText());
                                    addLocationInfo(strictlyConstraint, methodCallExpression);
                                    lastDependency.getVersion().setStrictly(strictlyConstraint);
                                    break;
                                }
                                case "require": {
                                    // require "..."
                                    final VersionConstraint requireConstraint = new VersionConstraint(expression.getText());
                                    addLocationInfo(requireConstraint, methodCallExpression);
                                    lastDependency.getVersion().setRequire(requireConstraint);
                                    break;
                                }
                                case "prefer": {
                                    // prefer "..."
                                    final VersionConstraint preferConstraint = new VersionConstraint(expression.getText());
                                    addLocationInfo(preferConstraint, methodCallExpression);
                                    lastDependency.getVersion().setPrefer(preferConstraint);
                                    break;
                                }
                                // The reject list is created once per Version and takes the
                                // location of the first reject call; later reject calls only
                                // append values.
                                case "reject": {
                                    // reject "..."
                                    if (lastDependency.getVersion().getReject() == null) {
                                        final ListVersionConstraint constraint = new ListVersionConstraint();
                                        addLocationInfo(constraint, methodCallExpression);
                                        lastDependency.getVersion()
                                                .setReject(constraint);
                                    }
                                    lastDependency.getVersion().getReject()
                                            .addValue(expression.getText());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the start and end line and column of the AST node onto the model object; the setters
     * chain, so all four are set in one expression.
     */
    private void addLocationInfo(final LocationAware constraint, final Expression expression) {
        constraint
                .setLineNumber(expression.getLineNumber())
                .setColumnNumber(expression.getColumnNumber())
                .setLastLineNumber(expression.getLastLineNumber())
                .setLastColumnNumber(expression.getLastColumnNumber());
    }

    private void handleExpandedArtifactSyntax(final MethodCallExpression methodCallExpression) {
        if (lastDependency != null && isInArtifact() && isInDependencies()) {
            final Expression arguments = methodCallExpression.getArguments();
            if (arguments instanceof ArgumentListExpression) {
                final ArgumentListExpression argumentListExpression = (ArgumentListExpression) arguments;
                if (argumentListExpression.getExpressions().size() > 0) {

                    // artifact { ... } may set the classifier and the extension; only the first argument is used.
                    // Example:
                    //     classifier 'foo'
                    final Expression expression = argumentListExpression.getExpression(0);
                    // Arguments that are neither constants nor GStrings, such as variable
                    // references, are ignored here, unlike map notation, which keeps them as
                    // '$name'.
                    if (expression instanceof ConstantExpression || expression instanceof GStringExpression) {

                        final String method = methodCallExpression.getMethod()
                                .getText();
                        // Any other method name in the artifact block is ignored.
                        if ("classifier".equals(method)) {
                            lastDependency.setClassifier(expression.getText());
                        } else if ("extension".equals(method)) {
                            lastDependency.setExtension(expression.getText());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void visitArgumentlistExpression(final ArgumentListExpression argumentListExpression) {
        // Returning before the super call also stops the walk from descending into these argument
        // lists, so nothing nested in a file, project or exclude declaration is visited by this
        // visitor.
        if (isFileDependency() || isProjectDependency() || isInExcludeClause()) {
            return;
        }

        if (isInDependencies()) {
            final List<Expression> expressions = argumentListExpression.getExpressions();
            for (Expression expression : expressions) {
                if (expression instanceof ConstantExpression || expression instanceof GStringExpression) {
                    // For 'org.slf4j:slf4j-api:1.7.36' this yields group org.slf4j, name slf4j-api
                    // and version 1.7.36; a string without a colon yields one part and is skipped.
                    final String[] deps = expression.getText()
                            .split(":");
                    if (deps.length >= 2) {
                        // a dependency definition must have at least a group and a name

                        final ExternalDependency dependency = new ExternalDependency(model)
                                .setGroup(deps[0])
                                .setName(deps[1])
                                .setConfigurationName(getHeadOfMethodStack())
                                .setCallPath(getDependencyCallPath());

                        // new Version() leaves the value null, so getVersionString returns null
                        // for such a dependency.
                        if (deps.length == 2) {
                            // the version may be missing, e.g.
                            //     compile 'org.junit.jupiter:junit-jupiter-api'
                            dependency.setVersion(new Version());
                        } else {
                            dependency.setVersion(new Version(deps[2]));
                        }
                        dependency
                                .setLineNumber(expression.getLineNumber())
                                .setColumnNumber(expression.getColumnNumber())
                                .setLastLineNumber(expression.getLastLineNumber())
                                .setLastColumnNumber(expression.getLastColumnNumber());

                        // A fourth part is split at '@': 'jdk8@zip' gives classifier jdk8 and
                        // extension zip, 'jdk8' gives only the classifier, and '@zip' gives an
                        // empty classifier plus extension zip.
                        if (deps.length >= 4) {
                            final String[] extras = deps[3].split("@");
                            if (extras.length >= 1) {
                                // classifier
                                dependency.setClassifier(extras[0]);
                            }
                            if (extras.length == 2) {
                                // extension
                                dependency.setExtension(extras[1]);
                            }
                        }

                        model.addDependency(dependency);
                        // Remembered so that a version or artifact block that follows can refine
                        // this dependency.
                        lastDependency = dependency;
                    }
                }
            }
        }
        // Reached for every argument list except the skipped file, project and exclude ones, so
        // nested calls and closures are still visited.
        super.visitArgumentlistExpression(argumentListExpression);
    }

    @Override
    public void visitMapExpression(final MapExpression mapExpression) {
        // Every map inside dependencies, outside an exclude clause, becomes a dependency, even one
        // with none of the known keys; fields without a key keep null or their defaults.
        if (isInDependencies() && !isInExcludeClause()) {
            final List<MapEntryExpression> mapEntryExpressions = mapExpression.getMapEntryExpressions();

            final ExternalDependency dependency = new ExternalDependency(model)
                    .setConfigurationName(getHeadOfMethodStack())
                    .setCallPath(getDependencyCallPath());

            for (MapEntryExpression mapEntryExpression : mapEntryExpressions) {
                final String key = mapEntryExpression.getKeyExpression()
                        .getText();
                final Expression valueExpression = mapEntryExpression.getValueExpression();
                String value = valueExpression.getText();
                // A variable value is marked with a leading '$', so version: springVersion is
                // stored as '$springVersion' and stays distinguishable from a literal.
                if (valueExpression instanceof VariableExpression) {
                    value = "$" + value;
                }
                // Only these five keys are read, with 'ext' setting the extension; other keys are
                // ignored.
                switch (key) {
                    case "group": {
                        dependency.setGroup(value);
                        break;
                    }
                    case "name": {
                        dependency.setName(value);
                        break;
                    }
                    case "version": {
                        // A version from map notation carries only the value and no constraints,
                        // unless a later version block adds them through lastDependency.
                        dependency.setVersion(new Version(value));
                        break;
                    }
                    case "classifier": {
                        dependency.setClassifier(value);
                        break;
                    }
                    case "ext": {
                        dependency.setExtension(value);
                        break;
                    }
                }
            }
            // The span covers the whole map, not a single entry.
            dependency
                    .setLineNumber(mapExpression.getLineNumber())
                    .setColumnNumber(mapExpression.getColumnNumber())
                    .setLastLineNumber(mapExpression.getLastLineNumber())
                    .setLastColumnNumber(mapExpression.getLastColumnNumber());

            model.addDependency(dependency);
            lastDependency = dependency;
        }

        // Called in every case so nested expressions are still visited.
        super.visitMapExpression(mapExpression);
    }
}
