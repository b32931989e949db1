/*
 * Checks that each POM-described jar artifact holding Java classes has a javadoc jar beside it.
 * evaluate in the base class walks the repository with the POM filter and hands each accepted item
 * to the processor. The processor parses the POM and skips packaging other than "jar". It then
 * records a failure if the main jar or the javadoc jar is missing, and a success if both are
 * present. Jars without class files add no entry.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.rule.helper.JarHelper;
import com.telralix.nexus.staging.rule.walker.AbstractPOMStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.walker.POMWalkerFilter;
import com.telralix.rule.RuleResult;

import org.apache.maven.model.Model;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

@Component( role = StagingRuleEvaluator.class, hint = "javadoc-staging" )
public class JavadocStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
    
{

    /**
     * Static, so every instance shares it, and each constructor call replaces it with a new
     * filter.
     */
    private static POMWalkerFilter pomWalkerFilter;

    public JavadocStagingRuleEvaluator()
    {
        super();
        pomWalkerFilter = new POMWalkerFilter();
    }

    protected WalkerFilter getWalkerFilter()
    {
        return pomWalkerFilter;
    }

    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor( Repository repository,
                                                                     RuleResult ruleEvaluationResult )
    {
        return new JavadocStagingRuleWalkerProcessor( repository, ruleEvaluationResult );
    }


    /**
     * For javadoc check.
     * 1. We should only do the javadoc checking for those jar files which contain java classes.
     */
    private class JavadocStagingRuleWalkerProcessor
        extends AbstractPOMStagingRuleWalkerProcessor
    {
    
        public JavadocStagingRuleWalkerProcessor( Repository repository, RuleResult ruleEvaluationResult )
        {
            super( repository, ruleEvaluationResult );
        }

        @Override
        public void processFileItem( WalkerContext context, StorageFileItem item )
            throws Exception
        {
            Model pomModel;                                                  
            
            try{
                // A malformed POM throws XmlPullParserException, caught below; other exceptions
                // leave this method.
                pomModel = readPOMModel( item );
            
                // Packaging other than "jar", such as "pom", is skipped with no success or failure
                // recorded.
                if( ! "jar".equals( pomModel.getPackaging() ) ){
                    return ;
                }
                
            }catch( XmlPullParserException e ){
                // Escapes "<" in the parser message, e.g. "<project>" becomes "&lt;project>".
                getRuleResult().addFailure( "Illegal POM: " + item.getPath() + " " +e.getMessage().replace( "<", "&lt;" ));
                // Returning here stops the jar and javadoc checks for a POM that could not be
                // read.
                return;
            }
            
            // Drops the last four characters and appends ".jar", e.g. "/g/a/1.0/a-1.0.pom" becomes
            // "/g/a/1.0/a-1.0.jar".
            String jarPath = item.getPath().substring( 0, item.getPath().length() - 4 ) + ".jar";
            
            // A missing main jar is a failure, named by its folder rather than the jar path.
            if( !JarHelper.hasJar( getRepository(), jarPath ) ){
                getRuleResult().addFailure( "Missing: no main jar artifact found in folder '" + item.getParentPath() + "'" );
                return;
            }
            else if( ! JarHelper.hasJavaClass( getRepository(), jarPath ) ){
                // A jar with no Java classes needs no javadoc, so it is skipped without a result
                // entry.
                return;
            }
            
            // look for the javadoc jar next to the pom
            String pomPath = item.getPath();
            // e.g. "/g/a/1.0/a-1.0.pom" becomes "/g/a/1.0/a-1.0-javadoc.jar".
            String javadocPath = pomPath.substring( 0, pomPath.length() - 4 ) + "-javadoc.jar";
            // Queries the repository's local storage directly rather than retrieving the item
            // through the repository.
            if( ! getRepository().getLocalStorage().containsItem( getRepository(), new ResourceStoreRequest( javadocPath, true ) )){
                getRuleResult().addFailure( "Missing: no javadoc jar found in folder '" 
                    + item.getParentPath() + "'" );
            }
            else{
                getRuleResult().addSuccess(
                    "Succeeded to validate '" + item.getPath() + "' on repository '" 
                        + getRepository().getId() + "'. ");
            }
        }

    }
}
