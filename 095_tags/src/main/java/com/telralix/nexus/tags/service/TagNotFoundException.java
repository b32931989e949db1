/*
 * Unchecked exception naming one or more missing tags; both constructors end up with a non-null
 * collection, and getMessage picks its wording by the collection's size.
 */
package com.telralix.nexus.tags.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;

public class TagNotFoundException
    extends RuntimeException
{
  private final Collection<String> tags;

  public TagNotFoundException(final String tag) {
    // A single name is wrapped in a one-element set, so it takes the single-tag message.
    this(ImmutableSet.of(tag));
  }

  public TagNotFoundException(final Collection<String> tags) {
    this.tags = Preconditions.checkNotNull(tags);
  }

  @Override
  public String getMessage() {
    // Example: tags {"a","b"} give "Tags 'a,b' not found", joined in the collection's iteration
    // order; an empty collection gets the generic text.
    if (tags.size() == 1) {
      return String.format("Tag '%s' not found", Iterables.getFirst(tags, null));
    }
    else if (tags.size() > 1) {
      return String.format("Tags '%s' not found", String.join(",", tags));
    }
    else {
      return "Tag not found";
    }
  }
}
