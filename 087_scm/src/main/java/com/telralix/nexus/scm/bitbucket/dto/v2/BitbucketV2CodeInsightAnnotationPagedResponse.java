package com.telralix.nexus.scm.bitbucket.dto.v2;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Class for deserializing response for list of code insight annotations.
 */
public class BitbucketV2CodeInsightAnnotationPagedResponse
    extends BitbucketV2PagedResponse<BitbucketV2CodeInsightAnnotation>
{
  /**
   * contentAs makes Jackson build annotation objects for the list elements rather than untyped
   * maps.
   */
  @Override
  @JsonDeserialize(contentAs = BitbucketV2CodeInsightAnnotation.class)
  public void setValues(final List<BitbucketV2CodeInsightAnnotation> values) {
    this.values = values;
  }
}
