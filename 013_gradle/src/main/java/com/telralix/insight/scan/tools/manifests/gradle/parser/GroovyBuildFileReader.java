package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.GroovyCodeVisitor;
import org.codehaus.groovy.ast.builder.AstBuilder;
import org.codehaus.groovy.control.CompilePhase;

/**
 * A reader that provides collected data from the build files in the project.
 */
public class GroovyBuildFileReader {

    /**
     * Reads a build file at the provided path and extracts data from it
     *
     * @param filePath The build file path
     */
    public BuildModel read(Path filePath) throws IOException {
        // Decoded as UTF-8 whatever the platform default, the same as the TFile variant.
        byte[] encoded = Files.readAllBytes(filePath);
        String codeAsText = new String(encoded, StandardCharsets.UTF_8);
        return buildAstAndPopulateModel(filePath.toFile(), codeAsText);
    }

    /**
     * Reads a build file at the provided path and extracts data from it
     *
     * @param file The build file
     */
    public BuildModel read(TFile file) throws IOException {

        // The stream is closed even when reading or AST building throws.
        try (final InputStream fileInputStream = TFileUtils.openInputStream(file)) {
            String codeAsText = IOUtils.toString(fileInputStream, StandardCharsets.UTF_8);
            return buildAstAndPopulateModel(file, codeAsText);
        }
    }

    private BuildModel buildAstAndPopulateModel(final File buildFile, final String codeAsText) {
        BuildModel model = new BuildModel();
        model.setBuildFile(buildFile);
        // build abstract syntax tree from build file
        AstBuilder builder = new AstBuilder();
        // CONVERSION is an early compile phase that runs before semantic analysis, so classes and
        // plugins the script references need not resolve. Syntax errors still throw.
        List<ASTNode> astNodes = builder.buildFromString(CompilePhase.CONVERSION, codeAsText);

        // collect information from AST
        collectConfigurations(model, astNodes);
        collectDependencies(model, astNodes);
        collectProperties(model, astNodes);
        return model;
    }

    private void collectConfigurations(final BuildModel model, final List<ASTNode> astNodes) {
        ConfigurationVisitor configurationVisitor = new ConfigurationVisitor(model);
        walkTree(astNodes, configurationVisitor);
        configurationVisitor.collectCompileScopeConfigurations();
    }

    private void collectProperties(final BuildModel model, final List<ASTNode> astNodes) {
        PropertyVisitor propertyVisitor = new PropertyVisitor(model);
        walkTree(astNodes, propertyVisitor);
    }

    private void collectDependencies(final BuildModel model, final List<ASTNode> astNodes) {
        DependencyVisitor dependenciesVisitor = new DependencyVisitor(model);
        walkTree(astNodes, dependenciesVisitor);
    }

    private void walkTree(List<ASTNode> nodes, GroovyCodeVisitor visitor) {
        for (ASTNode node : nodes) {

            // The script class repeats the top-level statements in its run method. Walking it as
            // well would record every declaration twice.
            if (node instanceof ClassNode) {
                continue;
            }
            node.visit(visitor);
        }
    }
}
