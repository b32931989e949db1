/*
 * Registers the Terraform repository format; the one NAME constant serves as both the bean
 * qualifier and the name passed to Format.
 */
package com.telralix.nexus.repository.terraform.internal;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(TerraformFormat.NAME)
@Singleton
public class TerraformFormat
    extends Format
{
  /**
   * The other Terraform beans use the same literal in their qualifiers.
   */
  public static final String NAME = "terraform";

  public TerraformFormat() {
    super(NAME);
  }
}
