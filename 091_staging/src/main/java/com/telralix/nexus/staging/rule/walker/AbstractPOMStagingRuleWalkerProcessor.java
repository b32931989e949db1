/*
 * Base class for staging rule walker processors that inspect POM files. It adds two helpers to the
 * stored repository and rule result: parsing a POM file item into a Maven Model, and fetching the
 * repository's GAV calculator.
 */
package com.telralix.nexus.staging.rule.walker;

import com.telralix.rule.RuleResult;

import java.io.IOException;
import java.io.Reader;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.ReaderFactory;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;

public abstract class AbstractPOMStagingRuleWalkerProcessor
    extends AbstractStagingRuleWalkerProcessor
{

  public AbstractPOMStagingRuleWalkerProcessor(Repository repository, RuleResult result) {
    super(repository, result);
  }

  protected Model readPOMModel(final StorageFileItem pom)
      throws IOException, XmlPullParserException
  {
    // ReaderFactory.newXmlReader takes the character encoding from the XML prolog. The finally
    // block closes the reader even when parsing throws.
    final Reader r = ReaderFactory.newXmlReader(pom.getInputStream());
    try {
      final MavenXpp3Reader reader = new MavenXpp3Reader();

      return reader.read(r);
    }
    finally {
      r.close();
    }
  }

  protected GavCalculator getGavCalculator() {
    final Repository repository = getRepository();
    // Any repository that is not a MavenRepository yields null, so callers must handle a missing
    // calculator.
    if (repository instanceof MavenRepository) {
      return ((MavenRepository) repository).getGavCalculator();
    }
    else {
      return null;
    }
  }

}
