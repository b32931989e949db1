package com.telralix.nexus.repository.huggingface.proxy;

import org.sonatype.nexus.repository.content.maintenance.SingleAssetMaintenanceFacet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Deletes cached HuggingFace files and metadata one asset at a time; a file's component goes with its assets.
 */
@Component
@Scope("prototype")
public class HuggingFaceMaintenanceFacet
    extends SingleAssetMaintenanceFacet
{
}
