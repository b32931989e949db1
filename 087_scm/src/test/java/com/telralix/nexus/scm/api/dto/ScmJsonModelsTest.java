/*
 * Feeds sample provider JSON through the client's models and custom deserializers and checks the
 * derived getters, not raw fields. It then writes request models back to JSON. Custom
 * deserializers sit on a fresh ObjectMapper with a SimpleModule, so no shared mapper is changed.
 */
package com.telralix.nexus.scm.api.dto;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telralix.nexus.scm.api.common.JsonUtils;
import com.telralix.nexus.scm.api.model.PullRequestState;
import com.telralix.nexus.scm.api.model.SCMRepository;
import com.telralix.nexus.scm.azure.dto.AzurePullRequest;
import com.telralix.nexus.scm.bitbucket.BitbucketCodeInsightReportOutcome;
import com.telralix.nexus.scm.bitbucket.BitbucketCodeInsightReportType;
import com.telralix.nexus.scm.bitbucket.dto.BranchReference;
import com.telralix.nexus.scm.bitbucket.dto.v1.BitbucketV1PullRequest;
import com.telralix.nexus.scm.bitbucket.dto.v1.BitbucketV1PullRequestDetailedResponse;
import com.telralix.nexus.scm.bitbucket.dto.v1.BitbucketV1RepositoryListDeserializer;
import com.telralix.nexus.scm.bitbucket.dto.v2.BitbucketV2BranchReferenceDeserializer;
import com.telralix.nexus.scm.bitbucket.dto.v2.BitbucketV2CodeInsightReport;
import com.telralix.nexus.scm.gitlab.dto.GitlabMergeRequestResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The providers' JSON read into and written from the client's models.
 */
class ScmJsonModelsTest
{
  @Test
  void bitbucketServerPullRequestIsRead() throws IOException {
    // The head comes from fromRef's display id, the base commit from toRef's latest commit and the
    // repository from toRef's self link. public false makes the repository private.
    BitbucketV1PullRequestDetailedResponse pr = JsonUtils.parse("{\"id\":4,\"title\":\"Fix\",\"state\":\"DECLINED\","
        + "\"closedDate\":1700000000000,\"fromRef\":{\"displayId\":\"fix\",\"latestCommit\":\"aaa\",\"repository\":{\"slug\":\"r\"}},"
        + "\"toRef\":{\"displayId\":\"main\",\"latestCommit\":\"bbb\",\"repository\":{\"slug\":\"r\",\"public\":false,"
        + "\"links\":{\"self\":[{\"href\":\"https://host/projects/P/repos/r/browse\"}]}}},"
        + "\"links\":{\"self\":[{\"href\":\"https://host/projects/P/repos/r/pull-requests/4\"}]}}",
        BitbucketV1PullRequestDetailedResponse.class);

    assertEquals("fix", pr.getHead());
    assertEquals("bbb", pr.getBaseCommitHash());
    assertEquals("https://host/projects/P/repos/r/browse", pr.getRepository());
    assertTrue(pr.isRepositoryPrivate());
    assertEquals("https://host/projects/P/repos/r/pull-requests/4", pr.getUrl());
    // DECLINED must map to CLOSED, and closedDate in milliseconds becomes the merged-or-closed
    // date unchanged.
    assertEquals(PullRequestState.CLOSED, pr.getState());
    assertEquals(1700000000000L, pr.getMergedOrClosedDate().getTime());
  }

  @Test
  void bitbucketRepositoriesAndRequestsAreConverted() throws IOException {
    // Registered for List.class, the deserializer handles any List this mapper reads. That is why
    // a raw List is read and its items are cast to SCMRepository.
    ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
        .addDeserializer(List.class, new BitbucketV1RepositoryListDeserializer()));
    @SuppressWarnings("unchecked")
    List<SCMRepository> repositories = mapper.readValue("[{\"public\":false,\"links\":{\"clone\":["
        + "{\"name\":\"ssh\",\"href\":\"ssh://git@host:7999/proj/repo.git\"},"
        + "{\"name\":\"http\",\"href\":\"https://host/scm/proj/repo.git\"}]}}]", List.class);
    // The namespace comes from the clone links, the ssh link is picked by its name, and an absent
    // description reads back as an empty string.
    assertEquals("proj", repositories.get(0).getNamespace());
    assertEquals("ssh://git@host:7999/proj/repo.git", repositories.get(0).getSshUrl());
    assertEquals("", repositories.get(0).getDescription());

    // The whole JSON is compared, so field order counts. Branch names are written as full refs
    // under refs/heads/.
    assertEquals("{\"title\":\"Fix\",\"description\":\"d\",\"fromRef\":{\"id\":\"refs/heads/fix\"},\"toRef\":{\"id\":\"refs/heads/main\"}}",
        JsonUtils.toJson(new BitbucketV1PullRequest("Fix", "d", "fix", "main")));
    String report = JsonUtils.toJson(new BitbucketV2CodeInsightReport("details", BitbucketCodeInsightReportOutcome.FAIL,
        BitbucketCodeInsightReportType.SECURITY, "Policy", "scanner", null, null, Collections.emptyList()));
    // The FAIL outcome must appear as FAILED in the result field.
    assertTrue(report.contains("\"result\":\"FAILED\""), report);
  }

  @Test
  void bitbucketCloudBranchReferenceWithoutCommitIsRead() throws IOException {
    ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
        .addDeserializer(BranchReference.class, new BitbucketV2BranchReferenceDeserializer()));
    // No commit is given for the branch, so the name becomes the id and the latest commit falls
    // back to an empty string, not null.
    BranchReference ref = mapper.readValue("{\"branch\":{\"name\":\"fix\"},\"repository\":{\"name\":\"r\"}}",
        BranchReference.class);
    assertEquals("fix", ref.getId());
    assertEquals("", ref.getLatestCommit());
  }

  @Test
  void gitLabAndAzurePullRequestsAreRead() throws IOException {
    // opened maps to OPEN, the repository is web_url cut before its /-/ part, and source_branch
    // gives the branch name.
    GitlabMergeRequestResponse mr = JsonUtils.parse("{\"iid\":3,\"title\":\"T\",\"state\":\"opened\",\"source_branch\":\"f\","
        + "\"web_url\":\"https://gitlab.example.com/grp/app/-/merge_requests/3\"}", GitlabMergeRequestResponse.class);
    assertEquals(PullRequestState.OPEN, mr.getState());
    assertEquals("https://gitlab.example.com/grp/app", mr.getRepository());
    assertEquals("f", mr.getBranchName());

    // A TypeReference keeps the element type past erasure. completed maps to MERGED, the head
    // commit comes from lastMergeSourceCommit, and refs/heads/ is stripped from the branch.
    List<AzurePullRequest> prs = JsonUtils.parse("[{\"pullRequestId\":8,\"status\":\"completed\",\"sourceRefName\":\"refs/heads/f\","
        + "\"lastMergeSourceCommit\":{\"commitId\":\"ccc\"},\"repository\":{\"name\":\"repo\"}}]",
        new TypeReference<List<AzurePullRequest>>() { });
    assertEquals(PullRequestState.MERGED, prs.get(0).getState());
    assertEquals("ccc", prs.get(0).getHeadCommitHash());
    assertEquals("f", prs.get(0).getBranchName());
    assertFalse(prs.get(0).getRepository().getName().isEmpty());
  }
}
