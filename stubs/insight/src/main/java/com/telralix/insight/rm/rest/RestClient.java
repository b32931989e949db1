// Stand-in for the policy server's REST client: the calls a repository manager makes, as JSON over HTTP. Base
// calls go to <server>/rest/..., a repository's calls to <server>/rest/repositories/<type>/<instance>/<repository>/...
package com.telralix.insight.rm.rest;

import java.io.IOException;

import com.telralix.clm.dto.model.application.ApplicationSummaryList;
import com.telralix.clm.dto.model.component.FirewallIgnorePatterns;
import com.telralix.clm.dto.model.component.ProprietaryComponentNames;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.component.UnquarantinedComponentList;
import com.telralix.clm.dto.model.policy.PolicyEvaluationSummary;
import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;
import com.telralix.clm.dto.model.repository.QuarantinedComponentReport;
import com.telralix.clm.dto.model.repository.container.image.FirewallContainerImageEvaluationWithPollingResponse;
import com.telralix.clm.dto.model.repository.migration.RepositoryMigrationState;
import com.telralix.insight.brain.client.UnsupportedServerVersionException;

public interface RestClient
{
  interface Base
  {
    /**
     * @throws IOException when the server can't be reached or refuses the credentials
     */
    void validateConfiguration() throws IOException;

    /**
     * @throws UnsupportedServerVersionException when the server's version is below the one given
     */
    void validateServerVersion(String minimumVersion) throws IOException;

    FirewallIgnorePatterns getFirewallIgnorePatterns() throws IOException;

    /**
     * The applications the user may evaluate, checking that the user may evaluate components for the firewall.
     *
     * @throws HttpException 403 when the user may not, 404 when the server has no such check
     */
    ApplicationSummaryList verifyFirewallConnection() throws IOException;

    /**
     * The applications the user may evaluate.
     */
    ApplicationSummaryList getApplicationsForApplicationEvaluation() throws IOException;

    Repository forRepository(String instanceId, String repositoryName, RepositoryManagerType type);

    FirewallMigration forFirewallMigration();
  }

  interface Repository
  {
    void setEnabled(boolean enabled) throws IOException;

    void setQuarantine(boolean enabled) throws IOException;

    void evaluateComponents(RepositoryComponentEvaluationDataRequestList components) throws IOException;

    RepositoryComponentEvaluationDataList evaluateComponentWithQuarantine(
        RepositoryComponentEvaluationDataRequestList components) throws IOException;

    RepositoryComponentEvaluationDataList evaluateComponentMetadata(
        RepositoryComponentEvaluationDataRequestList components) throws IOException;

    RepositoryPolicyEvaluationSummary getPolicyEvaluationSummary() throws IOException;

    QuarantinedComponentReport getQuarantinedComponentReport(String pathname) throws IOException;

    UnquarantinedComponentList getUnquarantinedComponents(long sinceTimestamp) throws IOException;

    void removeComponent(String pathname) throws IOException;

    void addProprietaryComponentNames(ProprietaryComponentNames names) throws IOException;

    boolean isContainerImageQuarantined(String containerImagePublicId) throws IOException;

    FirewallContainerImageEvaluationWithPollingResponse evaluateContainerImageWithPolling(String bomJson)
        throws IOException;

    PolicyEvaluationSummary getContainerImageReportUrl(String containerImageId) throws IOException;
  }

  interface FirewallMigration
  {
    void migrateRepositoryHistory(
        String sourceManagerId,
        String sourceRepositoryId,
        String instanceId,
        String repositoryName) throws IOException;

    RepositoryMigrationState getRepositoryMigrationState(String instanceId, String repositoryName)
        throws IOException;
  }
}
