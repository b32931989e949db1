/*
 * Registers, for the Terraform format qualifier, a fixed map of cleanup criteria: lastBlobUpdated,
 * lastDownloaded and regex are flagged true, and isPrerelease is flagged false.
 */
package com.telralix.nexus.repository.terraform.internal.cleanup;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Singleton;

import java.util.Map;

import org.sonatype.nexus.cleanup.config.CleanupPolicyConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.telralix.nexus.repository.terraform.internal.constants.TerraformConstants.TERRAFORM_FORMAT;

@Singleton
@Component
@Qualifier(TERRAFORM_FORMAT)
public class TerraformCleanupPolicyConfiguration implements CleanupPolicyConfiguration
{
  @Override
  public Map<String, Boolean> getConfiguration() {
    // ImmutableMap.of makes the returned map read-only, so callers cannot change these flags.
    return ImmutableMap.of(
            "lastBlobUpdated", true,
            "lastDownloaded", true,
            "isPrerelease", false,
            "regex", true
    );
  }

}
