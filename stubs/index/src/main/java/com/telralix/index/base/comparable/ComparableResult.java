/*
 * Stand-in for the outside RDF index library: a search outcome that tells how known statements differ from it.
 */
package com.telralix.index.base.comparable;

import java.util.Collection;

import com.telralix.index.api.SearcherException;
import com.telralix.index.api.model.Statement;

public interface ComparableResult
{
  Difference compareWith(Collection<Statement> knownStatements) throws SearcherException;
}
