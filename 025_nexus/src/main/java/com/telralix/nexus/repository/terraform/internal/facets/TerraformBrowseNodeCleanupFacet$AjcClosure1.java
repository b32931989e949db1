/*
 * Around-closure for the AssetDeletedEvent handler: its state array carries the facet, the event
 * and the join point, and run passes them on to TerraformBrowseNodeCleanupFacet.on_aroundBody0.
 */
package com.telralix.nexus.repository.terraform.internal.facets;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent;

public class TerraformBrowseNodeCleanupFacet$AjcClosure1 extends AroundClosure {
   public TerraformBrowseNodeCleanupFacet$AjcClosure1(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      TerraformBrowseNodeCleanupFacet.on_aroundBody0((TerraformBrowseNodeCleanupFacet)state[0], (AssetDeletedEvent)state[1], (JoinPoint)state[2]);
      // The handler body returns void, so proceeding yields null.
      return null;
   }
}
