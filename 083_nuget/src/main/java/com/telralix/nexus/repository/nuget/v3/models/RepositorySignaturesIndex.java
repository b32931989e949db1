/*
 * A Jackson bean with a flag and a certificate list; unknown fields are skipped on read.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The repository signatures resource: whether all packages are signed by the repository, and its certificates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositorySignaturesIndex
{
  /**
   * Primitive, so if the input lacks this key it reads as false.
   */
  private boolean allRepositorySigned;

  /**
   * Starts empty, so a document with no certificates gives an empty list; the setter does not
   * guard against null.
   */
  private List<Certificate> signingCertificates = new ArrayList<>();

  public boolean isAllRepositorySigned() {
    return allRepositorySigned;
  }

  public void setAllRepositorySigned(final boolean allRepositorySigned) {
    this.allRepositorySigned = allRepositorySigned;
  }

  public List<Certificate> getSigningCertificates() {
    return signingCertificates;
  }

  public void setSigningCertificates(final List<Certificate> signingCertificates) {
    this.signingCertificates = signingCertificates;
  }
}
