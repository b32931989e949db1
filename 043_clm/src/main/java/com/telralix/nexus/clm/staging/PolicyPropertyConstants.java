/*
 * Property keys, all under the appScan prefix, that PolicyAlertUtil uses to store a policy scan's
 * status and counts on a rule result.
 */
package com.telralix.nexus.clm.staging;

interface PolicyPropertyConstants
{
  String APP_SCAN_URL = "appScan.url";

  String APP_SCAN_STATUS = "appScan.status";

  String APP_SCAN_VIOLATION_COUNT = "appScan.violationCount";

  String APP_SCAN_THREAT_LEVEL_COUNT_CRITICAL = "appScan.threatLevelCount.CRITICAL";

  String APP_SCAN_THREAT_LEVEL_COUNT_SEVERE = "appScan.threatLevelCount.SEVERE";

  String APP_SCAN_THREAT_LEVEL_COUNT_MODERATE = "appScan.threatLevelCount.MODERATE";
}
