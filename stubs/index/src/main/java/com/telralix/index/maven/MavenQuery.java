/*
 * Stand-in for the outside RDF index library: the artifacts a search found.
 */
package com.telralix.index.maven;

import java.util.Collection;

import com.telralix.index.api.SearcherException;
import com.telralix.index.maven.model.Artifact;

public interface MavenQuery
{
  Collection<Artifact> artifacts() throws SearcherException;
}
