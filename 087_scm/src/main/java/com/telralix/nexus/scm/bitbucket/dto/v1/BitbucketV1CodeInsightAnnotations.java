package com.telralix.nexus.scm.bitbucket.dto.v1;

import java.util.List;

/**
 * Wrapper object, needed because Bitbucket expects JSON request content for adding annotations in form:
 * <pre>
 *   {
 *     "annotations": [
 *       //... annotation objects here, see {@link BitbucketV1CodeInsightAnnotation}
 *     ]
 *   }
 * </pre>
 */
public class BitbucketV1CodeInsightAnnotations
{
  /**
   * Never defaulted, so the list stays null until set. Bitbucket expects it under the
   * "annotations" key.
   */
  private List<BitbucketV1CodeInsightAnnotation> annotations;

  public List<BitbucketV1CodeInsightAnnotation> getAnnotations() {
    return annotations;
  }

  public void setAnnotations(
      final List<BitbucketV1CodeInsightAnnotation> annotations)
  {
    this.annotations = annotations;
  }
}
