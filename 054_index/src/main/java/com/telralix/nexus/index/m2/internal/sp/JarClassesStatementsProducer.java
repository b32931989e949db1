/*
 * Collects the names of top-level class files in a JAR into class-name statements for the
 * artifact; JarContentStatementsProducer opens and closes the stream and calls parse with it.
 */
package com.telralix.nexus.index.m2.internal.sp;

import com.telralix.index.api.model.Statement;
import com.telralix.index.maven.StatementsMarshaller;
import com.telralix.index.maven.builder.ArtifactBuilder;
import com.telralix.index.maven.model.ClassName;
import com.telralix.nexus.index.m2.ItemPath;
import com.telralix.nexus.index.m2.M2StatementsProducer;
import com.telralix.nexus.index.m2.internal.NexusMavenModelBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * {@link M2StatementsProducer} for indexing JAR classes. Only top-level classes (entries without "$" in their name)
 * are indexed.
 */
public class JarClassesStatementsProducer
    extends JarContentStatementsProducer
    implements M2StatementsProducer
{

  @Override
  protected Collection<Statement> parse( final ItemPath path, final JarInputStream jis )
      throws IOException
  {
    final ArtifactBuilder artifact = NexusMavenModelBuilder.artifact( path );
    JarEntry jarEntry = null;
    while ( null != ( jarEntry = jis.getNextJarEntry() ) )
    {
      final String name = jarEntry.getName();
      // Example: "a/Foo.class" is kept, while "a/Foo$Bar.class" and "META-INF/MANIFEST.MF" are
      // skipped, so nested and anonymous classes are left out.
      if ( name.endsWith( ".class" ) && !name.contains( "$" ) )
      {
        artifact.classNames( ClassName.className( jarEntry ) );
      }
    }

    // The stream is read to its end before marshalling; an IOException propagates to the caller's
    // handler.
    return StatementsMarshaller.marshalClassNames( artifact );
  }

}
