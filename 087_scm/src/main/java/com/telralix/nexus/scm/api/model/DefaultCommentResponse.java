package com.telralix.nexus.scm.api.model;

/**
 * A comment as the SCM server answered it when it was created or changed.
 */
public class DefaultCommentResponse
    implements CommentResponse
{
  private Long id;

  private Integer version;

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setId(final Long id) {
    this.id = id;
  }

  @Override
  public Integer getVersion() {
    return version;
  }

  @Override
  public void setVersion(final Integer version) {
    this.version = version;
  }
}
