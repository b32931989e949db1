package com.telralix.nexus.ahc.componentapplicationscan;

import java.util.List;

import org.sonatype.nexus.common.entity.EntityId;

/**
 * How the components of a repository are scanned as an application of the policy server: which application and
 * stage the scan reports to, which component (namespace, name) of the repository it follows, the version last
 * evaluated, and what in the component is scanned and triggers a scan.
 */
public interface ComponentApplicationScan
{
  String getLastScanId();

  String getApplicationPublicId();

  String getStageTypeId();

  EntityId getRepositoryId();

  String getNamespace();

  String getName();

  String getComponentLastEvaluatedVersion();

  String getScanTargetRegex();

  List<String> getScanTriggerRegexes();

  Integer getEvaluationDelay();
}
