package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.StringJoiner;

import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.expr.MethodCallExpression;

/**
 * Walks a build file's syntax tree keeping the stack of method calls it is inside, e.g. dependencies, then
 * implementation, for the arguments of implementation 'g:n:v' within dependencies { }. Gradle's blocks are method
 * calls taking a closure, so the stack tells which block a node belongs to.
 */
public abstract class BaseCodeVisitor extends CodeVisitorSupport {

    protected final BuildModel model;

    /**
     * Innermost call first.
     */
    private final Deque<String> methodStack = new ArrayDeque<>();

    protected BaseCodeVisitor(final BuildModel model) {
        this.model = model;
    }

    @Override
    public void visitMethodCallExpression(final MethodCallExpression call) {
        methodStack.push(String.valueOf(call.getMethodAsString()));
        try {
            childVisitMethodCallExpression(call);
            super.visitMethodCallExpression(call);
        }
        finally {
            methodStack.pop();
        }
    }

    /**
     * Called for each method call, once it is on the stack and before its parts are visited.
     */
    protected void childVisitMethodCallExpression(final MethodCallExpression call) {
    }

    /**
     * The innermost method call, e.g. the configuration name for implementation 'g:n:v'; null outside any call.
     */
    protected String getHeadOfMethodStack() {
        return methodStack.peek();
    }

    /**
     * The calls from the outermost to the innermost, joined with '.', e.g. "subprojects.dependencies.implementation".
     */
    protected String getDependencyCallPath() {
        StringJoiner path = new StringJoiner(".");
        for (Iterator<String> outermostFirst = methodStack.descendingIterator(); outermostFirst.hasNext(); ) {
            path.add(outermostFirst.next());
        }
        return path.toString();
    }

    protected boolean isInDependencies() {
        return methodStack.contains("dependencies");
    }

    protected boolean isInConfigurations() {
        return methodStack.contains("configurations");
    }

    protected boolean isInVersion() {
        return methodStack.contains("version");
    }

    protected boolean isInArtifact() {
        return methodStack.contains("artifact");
    }

    protected boolean isInExcludeClause() {
        return methodStack.contains("exclude");
    }

    /**
     * Inside files(...) or fileTree(...), which name local files rather than coordinates.
     */
    protected boolean isFileDependency() {
        return "files".equals(getHeadOfMethodStack()) || "fileTree".equals(getHeadOfMethodStack());
    }

    /**
     * Inside project(...), which names another project of the build.
     */
    protected boolean isProjectDependency() {
        return "project".equals(getHeadOfMethodStack());
    }
}
