/*
 * Collects the Maven artifacts of a staging repository during a walk and, once the walk ends, has
 * the IQ server scan them and evaluate policy for one stage. processFileItem runs for each file
 * and adds it to scanConfig. afterWalk then fetches the application's proprietary configuration,
 * builds the scan file, uploads it, waits the time the server reports, and evaluates policies. The
 * outcome is written to the shared RuleResult: the report URL and counts as properties, plus one
 * success or failure message. Cancellation is checked between the slow steps, and any IOException
 * becomes a failure on the result rather than being thrown.
 */
package com.telralix.nexus.clm.staging;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.insight.rm.rest.HttpException;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.insight.rm.rest.Stage;
import com.telralix.insight.rm.scan.RepositoryItem;
import com.telralix.insight.rm.scan.ScanConfiguration;
import com.telralix.insight.rm.scan.ScanFactory;
import com.telralix.nexus.staging.rule.AbstractRule;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.attributes.inspectors.DigestCalculatingInspector;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.walker.WalkerContext;

public class ClmStagingRuleWalkerProcessor
    extends AbstractStagingRuleWalkerProcessor
{

    private static final Logger log = LoggerFactory.getLogger(ClmStagingRuleWalkerProcessor.class);

    private final String appId;

    private final ScanConfiguration scanConfig;

    private final GavCalculator gavCalculator;

    private RestClientConfiguration clmServerConfig;

    private final Stage stage;

    public ClmStagingRuleWalkerProcessor(final MavenRepository repository,
                                          final RuleResult ruleResult,
                                          final String appId, final Stage stage, final RestClientConfiguration clmServerConfig, final File tempDir,
                                          final Properties properties)
    {
        super(repository, ruleResult);
        this.appId = appId;
        this.stage = stage;
        this.clmServerConfig = clmServerConfig;

        // The scan configuration identifies the repository by id, content class id and name, and
        // uses the Nexus temporary directory as its working directory.
        scanConfig = new ScanConfiguration();
        scanConfig.setRepository(repository.getId(), repository.getRepositoryContentClass().getId(),
                repository.getName());
        scanConfig.setWorkDir(tempDir);
        scanConfig.setScanOptions(properties);

        gavCalculator = repository.getGavCalculator();
    }

    @Override
    protected void processFileItem(final WalkerContext context, final StorageFileItem fItem)
            throws Exception
    {
        // Files whose path does not map to Maven coordinates give a null Gav and are left out of
        // the scan.
        Gav gav = gavCalculator.pathToGav(fItem.getPath());
        if (gav != null) {
            final RepositoryItem.MavenCoords coords = new RepositoryItem.MavenCoords(gav.getGroupId(), gav.getArtifactId(), gav.getVersion(),
                    gav.getClassifier(), gav.getExtension());

            // The item reads the file only when asked: the stream is opened on demand, and the
            // SHA-1 comes from the digest stored in the item's attributes.
            scanConfig.addItem(new RepositoryItem() {
                @Override
                public String getPath() {
                    return fItem.getPath();
                }

                @Override
                public Coords getCoordinates() {
                    return coords;
                }

                @Override
                public InputStream newInputStream() throws IOException {
                    return fItem.getInputStream();
                }

                @Override
                public String getSha1() {
                    return fItem.getRepositoryItemAttributes().get(DigestCalculatingInspector.DIGEST_SHA1_KEY);
                }
            });
        }
    }

    /**
     * Scan artifacts and evaluate them against policy, updating the overall result based on
     * the evaluation results
     */
    @Override
    public void afterWalk(WalkerContext context) {
        try {

            RestClient.Base restClient = new RestClientFactory().forConfiguration(clmServerConfig);

            // Set before the scan file is built below, so that the build sees it.
            scanConfig.setProprietaryConfig(restClient.getProprietaryConfigForApplicationEvaluation(appId));

            // Cancellation is checked after each call that may take long, so a cancelled staging
            // action stops before the next server round trip.
            AbstractRule.ensureNotCanceled();

            File scanFile = new ScanFactory().forConfiguration(scanConfig);

            AbstractRule.ensureNotCanceled();

            RestClient.App app = restClient.forApplication(appId);

            ScanReceipt scanReceipt = app.uploadScan(scanFile);

            try {
                log.debug("Waiting on scan results for {} s", scanReceipt.getTimeToReport());
                // The receipt gives the wait in seconds; a value of 5 sleeps 5000 ms. An interrupt
                // ends the wait early, restores the thread's interrupt flag and lets the next
                // cancellation check run.
                Thread.sleep(scanReceipt.getTimeToReport().longValue() * 1000L);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            AbstractRule.ensureNotCanceled();

            // The receipt's report path is joined to the server URL with a slash.
            String reportUrl = clmServerConfig.getServerUrl() + "/" + scanReceipt.getReportUrl();
            getRuleResult().addProperty("appScan.url", reportUrl);

            PolicyEvaluationResult policyEvaluation = app.forScan(scanReceipt.getScanId()).evaluatePolicies(stage);

            // mapPolicyDetails records the status and counts; a WARN status still counts as
            // success, and only FAIL produces the failure message.
            if (PolicyAlertUtil.mapPolicyDetails(getRuleResult(), policyEvaluation)) {
                getRuleResult().addSuccess(
                    String.format("Successfully evaluated IQ Policy %s, see %s for more details", appId, reportUrl));
            }
            else {
                getRuleResult().addFailure(
                    String.format("IQ Policy %s violated, see %s for more details", appId, reportUrl));
            }
        }
        catch (IOException e) {
            String message = String.format("IQ Policy communication failure with server %s: %s",
                                           clmServerConfig.getServerUrl(), StringEscapeUtils.escapeHtml(e.getMessage()));
            // HTTP errors are logged without a stack trace unless debug logging is on; other I/O
            // errors always log the stack trace. The exception message is HTML-escaped before it
            // goes into the failure message.
            if (HttpException.class.isInstance(e) && !log.isDebugEnabled()) {
                log.error(message);
            }
            else {
                log.error(message, e);
            }
            getRuleResult().addFailure(message);
        }
    }

}
