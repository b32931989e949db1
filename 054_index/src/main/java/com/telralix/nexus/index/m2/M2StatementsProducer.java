package com.telralix.nexus.index.m2;

import com.telralix.index.api.model.Statement;

import java.util.Collection;

/**
 * Metadata parser allows to extract statements from metadata files. Implementations are registered as components.
 */
public interface M2StatementsProducer {

  /**
   * Parse the metadata resource and produces corresponding statements.
   * 
   * @param item
   *            item to be parsed.
   * @return statements parsed from the item.
   */
  Collection<Statement> parse(ItemPath item);
}
