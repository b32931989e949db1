/*
 * Registers the repository format named "huggingface" as a singleton Spring component that other
 * beans can inject by that qualifier.
 */
package com.telralix.nexus.repository.huggingface.internal;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * HuggingFace {@link Format}.
 */
@Singleton
@Component
@Qualifier(HuggingFaceFormat.NAME)
public class HuggingFaceFormat
    extends Format
{
  /**
   * Also the qualifier value under which this format bean is found.
   */
  public static final String NAME = "huggingface";

  public HuggingFaceFormat() {
    super(NAME);
  }
}
