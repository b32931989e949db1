/*
 * Scans a Maven staging repository with the CLM scanner and records the policy outcome on the rule
 * result. During the walk, processFileItem queues each file that maps to Maven coordinates. After
 * the walk, afterWalk runs the scan, uploads it for the application and waits for the report. It
 * then evaluates policies for the configured stage and adds the report URL and a success or
 * failure. The scanner is created once in the constructor and collects items across the whole walk
 * until afterWalk scans them.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.clm.dto.model.policy.PolicyEvaluation;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.insight.rm.rest.Stage;
import com.telralix.insight.rm.scan.RepositoryItem;
import com.telralix.insight.rm.scan.Scanner;
import com.telralix.insight.rm.scan.ScannerConfiguration;
import com.telralix.insight.rm.scan.ScannerFactory;
import com.telralix.nexus.staging.rule.AbstractRule;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.attributes.inspectors.DigestCalculatingInspector;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.walker.WalkerContext;

/**
 * CLM staging rule walker processor.
 */
public class ClmStagingRuleWalkerProcessor
    extends AbstractStagingRuleWalkerProcessor
{
    private static final Logger log = LoggerFactory.getLogger(ClmStagingRuleWalkerProcessor.class);

    private final String appId;

    private final Scanner scanner;

    private final GavCalculator gavCalculator;

    private RestClientConfiguration clmServerConfig;

    private final Stage stage;

    public ClmStagingRuleWalkerProcessor(final MavenRepository repository,
                                         final RuleResult ruleResult,
                                         final String appId,
                                         Stage stage,
                                         final RestClientConfiguration clmServerConfig,
                                         File tempDir,
                                         final Properties properties)
    {
        super(repository, ruleResult);
        this.appId = appId;
        this.stage = stage;
        this.clmServerConfig = clmServerConfig;
        // The scanner receives the repository's id, content class and name, writes its work files
        // under tempDir, and takes the stored extra properties as scan options.
        ScannerConfiguration config = new ScannerConfiguration();
        config.setRepository(repository.getId(),
            repository.getRepositoryContentClass().getId(), repository.getName());
        config.setWorkDir(tempDir);
        config.setScanOptions(properties);
        this.scanner = new ScannerFactory().forConfiguration(config);
        this.gavCalculator = repository.getGavCalculator();
    }

    @Override
    protected void processFileItem(WalkerContext context, final StorageFileItem fItem) throws Exception {
        final Gav gav = gavCalculator.pathToGav(fItem.getPath());
        // Paths the GAV calculator cannot map give null and are left out of the scan.
        if (gav != null) {
            final RepositoryItem.MavenCoords coords = new RepositoryItem.MavenCoords(gav.getGroupId(), gav.getArtifactId(), gav.getVersion(), gav.getClassifier(), gav.getExtension());
            // The item opens the file stream only when the scanner asks for it. It reports the
            // SHA-1 already stored in the item's attributes.
            scanner.add(new RepositoryItem() {
                public String getPath() {
                    return fItem.getPath();
                }

                public Coords getCoordinates() {
                    return coords;
                }

                public InputStream newInputStream() throws IOException {
                    return fItem.getInputStream();
                }

                public String getSha1() {
                    return fItem.getRepositoryItemAttributes().get(DigestCalculatingInspector.DIGEST_SHA1_KEY);
                }
            });
        }
    }

    @Override
    public void afterWalk(WalkerContext context) {
        try {

            File scanFile = scanner.scan();

            // The cancellation checks sit after the scan and after the wait, so each long step is
            // followed by a check before the next one starts.
            AbstractRule.ensureNotCanceled();

            RestClientFactory factory = new RestClientFactory();
            RestClient.App app = factory.forConfiguration(clmServerConfig).forApplication(appId);

            ScanReceipt scanReceipt = app.uploadScan(scanFile);

            try {
                log.debug("Waiting on scan results for {} s", scanReceipt.getTimeToReport());
                // The receipt gives the wait in seconds. Multiplying by 1000L does the sum in long
                // arithmetic, so 30 seconds becomes a 30000 ms sleep.
                Thread.sleep(scanReceipt.getTimeToReport() * 1000L);
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early. The flag is restored, and the method goes on
                // to fetch the results anyway.
                Thread.currentThread().interrupt();
            }

            AbstractRule.ensureNotCanceled();

            // The receipt's report URL is appended to the configured server URL after a single
            // slash.
            String reportUrl = clmServerConfig.getServerUrl() + "/" + scanReceipt.getReportUrl();

            // appScan.url is also the last column of the Violations value built by
            // ClmStagingProfileRepositoryProcessor.
            getRuleResult().addProperty("appScan.url", reportUrl);

            PolicyEvaluation policyEvaluation = app.forScan(scanReceipt.getScanId()).evaluatePolicies(stage);

            // PolicyAlertUtil adds the policy details to the rule result, and its boolean alone
            // decides between success and failure.
            boolean success = PolicyAlertUtil.mapPolicyDetails(getRuleResult(), policyEvaluation);

            if (success) {
                getRuleResult().addSuccess(String.format("Successfully evaluated CLM policy %s, see %s for more details", appId, reportUrl));
            }
            else {
                getRuleResult().addFailure(String.format("CLM policy %s violated, see %s for more details", appId, reportUrl));
            }
        }
        catch (IOException e) {
            // An IOException from scanning, uploading or evaluating is reported as one rule
            // failure naming the server rather than being thrown.
            String message = String.format("CLM policy unable to communicate with server %s", clmServerConfig.getServerUrl());
            log.error(message, e);
            getRuleResult().addFailure(message);
        }
    }
}
