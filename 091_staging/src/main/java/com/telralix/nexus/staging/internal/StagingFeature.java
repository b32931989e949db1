package com.telralix.nexus.staging.internal;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The licence feature of staging (id "Staging"), as the newer staging API names it.
 */
@Named
@Singleton
public class StagingFeature
    extends com.telralix.nexus.staging.license.StagingFeature
{
}
