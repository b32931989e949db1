package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.util.Iterator;
import java.util.List;

import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;

/**
 * A {@link BaseCodeVisitor} that collects all declared configurations.
 */
public class ConfigurationVisitor extends BaseCodeVisitor {

    public ConfigurationVisitor(BuildModel model) {
        super(model);
    }

    @Override
    public void childVisitMethodCallExpression(final MethodCallExpression methodCallExpression) {
        // Only bare-name calls are recorded, as in "a.extendsFrom b, c" inside configurations { }.
        // Each argument name is passed with "a" to addConfigurationMapping. Property or string
        // forms such as configurations.a or 'b' are ignored.
        if(isInConfigurations()) {
            final String method = methodCallExpression.getMethod().getText();
            if ("extendsFrom".equals(method)) {
                final Expression objectExpression = methodCallExpression.getObjectExpression();
                if (objectExpression instanceof VariableExpression) {
                    final VariableExpression variableExpression = (VariableExpression) objectExpression;
                    final String variable = variableExpression.getName();
                    final Expression arguments = methodCallExpression.getArguments();
                    if (arguments instanceof ArgumentListExpression) {
                        final ArgumentListExpression argumentListExpression = (ArgumentListExpression) arguments;
                        Iterator<Expression> iterator = argumentListExpression.iterator();
                        while (iterator.hasNext()) {
                            Expression expression = iterator.next();
                            if (expression instanceof VariableExpression) {
                                VariableExpression varExpression = (VariableExpression) expression;
                                String value = varExpression.getName();
                                this.model.addConfigurationMapping(variable, value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These names are treated as compile scope even when the build file never declares them.
     */
    private String[] javaCompileConfigurations = {
            "api",
            "apiElements",
            "compileClasspath",
            "implementation",
            "compileOnly",
            "compileOnlyApi",
            "compile"
    };

    /**
     * Adds all configurations to the model that are relevant for compile scope. These are the java configurations
     * (see above) and, recursively, all configurations they extend from.
     * The java configurations are added even if they were not declared in the build file. This way, they can be
     * matched later on if they are used in dependency declarations without having been declared.
     */
    public void collectCompileScopeConfigurations() {
        // This needs the configuration map filled by a full tree walk first. GroovyBuildFileReader
        // calls this after walkTree.
        for (final String compileConfiguration : javaCompileConfigurations) {
            this.model.addCompileScopeConfiguration(compileConfiguration);
            this.addParentConfigurations(compileConfiguration);
        }
    }

    /**
     * Add nested parent configurations to the model's map of configuration that have the currently processed
     * configuration as child.
     *
     * @param configName The parent configuration
     */
    private void addParentConfigurations(String configName) {

        // Recursion stops only at a name with no map entry. A name reached through several chains
        // is added once per chain.
        if (this.model.getConfigurationMap().containsKey(configName)) {
            List<String> names = this.model.getConfigurationMap().get(configName);
            for (final String name : names) {
                this.model.addCompileScopeConfiguration(name);
                //recursively add all configurations that this one extends as well
                this.addParentConfigurations(name);
            }
        }
    }
}
