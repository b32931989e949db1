/*
 * Reports the application edition as the PRO edition's short name. The bean exists only when the
 * PRO edition condition holds.
 */
package com.telralix.nexus.bootstrap.pro;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.edition.pro.ProfessionalNexusEdition;

import org.sonatype.nexus.common.app.ApplicationVersionSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
public class ApplicationVersionImpl
    extends ApplicationVersionSupport
{
  private final ProfessionalNexusEdition professionalNexusEdition;

  @Autowired
  public ApplicationVersionImpl(final ProfessionalNexusEdition professionalNexusEdition) {
    this.professionalNexusEdition = professionalNexusEdition;
  }

  @Override
  public String getEdition() {
    // Asks the edition bean instead of reading a constant, so the reported edition follows
    // whatever short name that bean exposes.
    return professionalNexusEdition.getShortName();
  }
}
