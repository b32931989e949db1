/*
 * Defines the licensing feature for CLM, bound under its ID as the bean name; every getter returns
 * a constant.
 */
package com.telralix.nexus.clm.internal;

import javax.inject.Named;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * CLM feature key for licensing.
 *
 */
@Named(CLMFeature.ID)
public class CLMFeature
    extends AbstractFeature
{
  public static final String ID = "SonatypeCLM";

  @Override
  public String getDescription() {
    return "Sonatype CLM Server";
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return "CLM";
  }

  @Override
  public String getShortName() {
    return "CLM";
  }
}
