/*
 * Runs a per-repository health check as a two-phase state machine: each run refreshes the next
 * upload and download times from the remote service, then either scans the repository and uploads
 * the scan, or downloads a report bundle into the repository's web server. The state and both
 * times are kept in the task configuration, so each run picks up where the previous one stopped. A
 * run that completes calls updateSchedule to book the next run for the time that matches the new
 * state. A run that throws is rebooked one hour ahead and the exception still propagates, and an
 * AtomicBoolean stops overlapping runs of one instance.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.service.HdsService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sonatype.nexus.logging.task.TaskLogType;
import org.sonatype.nexus.logging.task.TaskLogging;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.scheduling.CancelableHelper.checkCancellation;

@Component
@TaskLogging(TaskLogType.NEXUS_LOG_ONLY)
@Scope("prototype")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class HealthCheckTask
    extends TaskSupport
    implements Cancelable
{
  public static final String REPOSITORY_NAME_KEY = "repositoryName";

  public static final String STATE_KEY = "state";

  public static final String NEXT_UPLOAD_TIME_KEY = "nextUploadTime";

  public static final String NEXT_DOWNLOAD_TIME_KEY = "nextDownloadTime";

  /**
   * Phases stored under STATE_KEY. INIT is the default when nothing is stored, and doRunSafe
   * resolves it to PUT_SCAN or GET_REPORT before it acts.
   */
  public static enum State {
    INIT, PUT_SCAN, GET_REPORT
  }

  /**
   * Guards execute so that a second concurrent call on this instance only logs and returns null.
   */
  private final AtomicBoolean running;

  private final WebServerManager webServerManager;

  private final HdsService hdsService;

  private final HealthCheckTaskManager taskManager;

  private final RepositoryHealthCheckConfigurationService config;

  private final RepositoryManager repositoryManager;

  private final HealthCheckScanner healthCheckScanner;

  /**
   * Reference time for the current run. It is set in execute and reset each time a server response
   * updates the times, so the due-time checks compare against the moment those times were
   * computed.
   */
  private Date now;

  /**
   * Created lazily on the first run and reused afterwards; it is used to check for and unpack the
   * report bundle.
   */
  private WebServerService webServer;

  private final ObjectMapper objectMapper = new ObjectMapper();

  @Autowired
  public HealthCheckTask(final WebServerManager webServerManager,
                         final HdsService hdsService,
                         final HealthCheckTaskManager taskManager,
                         final RepositoryHealthCheckConfigurationService config,
                         final RepositoryManager repositoryManager,
                         final HealthCheckScanner healthCheckScanner)
  {
    this.webServerManager = checkNotNull(webServerManager);
    this.hdsService = checkNotNull(hdsService);
    this.taskManager = checkNotNull(taskManager);
    this.config = checkNotNull(config);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.healthCheckScanner = checkNotNull(healthCheckScanner);
    running = new AtomicBoolean();
    // Lets the parser close the response stream after readTree has read it.
    objectMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
  }

  @Override
  protected Void execute() throws Exception {
    // Only the caller that flips false to true proceeds, and the finally clears the flag even when
    // the run fails.
    if (running.compareAndSet(false, true)) {
      try {
        now = new Date();
        try {
          return doRunSafe();
        }
        catch (Exception e) {
          // Any failure reschedules the task one hour after now, then rethrows so the failure is
          // still reported.
          simulateOldBehaviour();
          throw e;
        }
      }
      finally {
        running.set(false);
      }
    }
    else {
      log.debug("Health check for repository {} already running", getRepositoryName());
    }
    return null;
  }

  private Void doRunSafe() throws Exception {
    String repositoryName = getRepositoryName();

    // A repository that is gone or unsupported disables its health check and stops this task
    // instead of scanning it.
    Repository repo = getRepository(repositoryName);
    if (repo == null) {
      log.debug("Stopping task on deleted/unsupported repository {}", repositoryName);
      config.setEnabled(repositoryName, false);
      taskManager.stopTask(repositoryName);
      return null;
    }

    log.debug("state = {}, next report = {}, next scan = {}", getState(), getNextDownloadTime(), getNextUploadTime());

    if (webServer == null) {
      webServer = webServerManager.addWebServer(repositoryName);
    }

    // Runs before the state is chosen so that both times reflect the server's current intervals; a
    // non-success response aborts the run.
    doDeltaCheck(repositoryName);

    if (State.INIT.equals(getState())) {
      // Starts with the report only when no bundle exists yet and a download is due before the
      // next upload. For example, a download due in 2 minutes and an upload due in 1 hour gives
      // GET_REPORT.
      if (!webServer.bundleExists() && (getNextDownloadTime() != null)
          && getNextDownloadTime().before(getNextUploadTime()))
      {
        setState(State.GET_REPORT);
      }
      else {
        setState(State.PUT_SCAN);
      }
    }

    switch (getState()) {
      case GET_REPORT:
        if (!now.before(getNextDownloadTime())) {
          // Milliseconds the report is past due, used to decide when to stop waiting for it.
          long overdue = now.getTime() - getNextDownloadTime().getTime();
          // A 404 returns false, meaning the report is not ready, so the state stays GET_REPORT
          // and a later run retries.
          if (doDownload(repositoryName)) {
            setState(State.PUT_SCAN);

            // An errorMessage property in the bundle marks a report without results; either way
            // the next phase is a fresh scan.
            String error = webServer.getBundleProperties().getProperty("errorMessage", "");
            if (error.length() > 0) {
              log.warn("Received no health check report for repository {}: {}", repositoryName, error);
            }
            else {
              log.info("Received health check report for repository {}", repositoryName);
            }
          }
          else if (overdue >= (15 * 60 * 1000)) {
            if (now.before(getNextUploadTime())) {
              throw new IOException("Failed to download health check report for repository " + repositoryName + ", "
                  + (overdue / 1000) / 60 + " minutes overdue");
            }

            setState(State.PUT_SCAN);
            log.debug("Received no health check report for repository {}, retrying with another scan", repositoryName);
          }
        }
        break;
      case PUT_SCAN:
        if (!now.before(getNextUploadTime())) {
          // doUpload deletes the scan file whether or not the upload succeeds.
          File scanFile = healthCheckScanner.doScan(this, repo);
          // Moves to GET_REPORT only when the upload response supplied a download time; otherwise
          // the state stays PUT_SCAN.
          if (doUpload(repo, scanFile)) {
            setState(State.GET_REPORT);
          }
        }
        else if (!webServer.bundleExists()) {
          doDownload(repositoryName);
        }
        break;
      default:
        throw new IllegalStateException("illegal task state " + getState());
    }

    // Reached only when the run did not throw.
    updateSchedule();
    return null;
  }

  /**
   * Throws on a non-success status; otherwise it returns true only if the response gave a parsable
   * download time.
   */
  private boolean doUpload(final Repository repo, final File scanFile) throws IOException {
    try {
      HttpResult result = hdsService.uploadScan(repo.getName(), scanFile);
      try {
        if (!result.isSuccess()) {
          throw new IOException("Failed to upload health check scan for repository " + repo.getName()
              + ", status code " + result.getStatusCode() + " " + result.getStatusText());
        }
        updateTimesFromResult(result, true);
      }
      finally {
        result.close();
      }
    }
    finally {
      //noinspection ResultOfMethodCallIgnored
      scanFile.delete();
    }
    return (getNextDownloadTime() != null);
  }

  /**
   * Stores both times from the interval response. A bad or missing download interval is ignored
   * here because expectDownloadTime is false, which leaves the previously stored download time in
   * place.
   */
  private void doDeltaCheck(final String repositoryName) throws IOException {
    HttpResult result = hdsService.getNextRunDeltas(repositoryName);
    try {
      if (!result.isSuccess()) {
        throw new IOException("Failed to determine health check interval for repository " + repositoryName
            + ", status code " + result.getStatusCode() + " " + result.getStatusText());
      }
      updateTimesFromResult(result, false);
    }
    finally {
      result.close();
    }
  }

  /**
   * The body must be a JSON object holding nextScanUpload and nextReportDownload as second offsets
   * from now. A bad upload value throws IOException. A bad download value clears the stored
   * download time only when expectDownloadTime is true, and is otherwise ignored.
   */
  private void updateTimesFromResult(final HttpResult result, final boolean expectDownloadTime) throws IOException {
    long nowMillis = System.currentTimeMillis();
    now = new Date(nowMillis);

    final ObjectNode obj;
    try {
      // A body that is not a JSON object fails the cast, and that failure is reported as
      // IOException.
      obj = (ObjectNode) objectMapper.readTree(result.getInputStream());
    }
    catch (Exception e) {
      throw new IOException("Invalid response from Sonatype server: " + e.getMessage(), e);
    }

    try {
      Date nextUploadTime = getNextDate(nowMillis, obj, "nextScanUpload");
      setNextUploadTime(nextUploadTime);
    }
    catch (Exception e) {
      throw new IOException("Invalid response from Sonatype server: " + e.getMessage(), e);
    }

    try {
      Date nextDownloadTime = getNextDate(nowMillis, obj, "nextReportDownload");
      setNextDownloadTime(nextDownloadTime);
    }
    catch (Exception e) {
      if (expectDownloadTime) {
        setNextDownloadTime(null);
        log.warn("Health check scan was uploaded prematurely, retrying later", e);
      }
    }
  }

  /**
   * Turns a seconds offset into an absolute date; "3600" gives nowMillis + 3,600,000. The int is
   * widened to long before multiplying, so large offsets do not overflow. A missing property
   * throws NullPointerException, which the callers wrap or ignore.
   */
  private Date getNextDate(final long nowMillis, final ObjectNode obj, final String propertyName) {
    String propertyValue = obj.get(propertyName).asText();
    long propertyValueMillis = (long) Integer.parseInt(propertyValue) * 1000;
    return new Date(nowMillis + propertyValueMillis);
  }


  /**
   * Returns false on a 404 and true after unpacking the bundle into the web server. Other
   * non-success statuses throw, and the response is closed in every case.
   */
  private boolean doDownload(final String repositoryName) throws IOException {
    HttpResult result = hdsService.getHealthCheckBundle(repositoryName);
    try {
      if (result.getStatusCode() == 404) {
        return false;
      }
      if (!result.isSuccess()) {
        throw new IOException("Failed to download health check report for repository " + repositoryName
            + ", status code " + result.getStatusCode() + " " + result.getStatusText());
      }
      webServer.extractBundle(result.getInputStream());
    }
    finally {
      result.close();
    }
    return true;
  }

  /**
   * Books the next run one hour after this run's reference time, using the same update call as
   * updateSchedule.
   */
  private void simulateOldBehaviour() {
    log.debug("Rescheduling to retain old behaviour");
    taskManager.updateTaskSchedule(getRepositoryName(), taskManager.createHealthCheckSchedule(new Date(now.getTime()
        + TimeUnit.HOURS.toMillis(1))), getConfiguration(), false);
  }

  private void updateSchedule() {
    // Stops here if the task was canceled, before any rescheduling happens.
    checkCancellation();
    Date nextTime;
    switch (getState()) {
      case PUT_SCAN:
        nextTime = getNextUploadTime();
        break;
      case GET_REPORT:
        nextTime = getNextDownloadTime();
        break;
      // INIT cannot reach this point, because doRunSafe has already replaced it.
      default:
        throw new IllegalStateException("illegal task state " + getState());
    }

    long now = System.currentTimeMillis();
    // With no stored time for the current phase, the task retries five minutes from now.
    if (nextTime == null) {
      nextTime = new Date(now + (5 * 60 * 1000));
    }

    // this ensures the next run is in the future (even in case of huge clock skew)
    nextTime = new Date(Math.max(nextTime.getTime(), System.currentTimeMillis() + 5000));

    log.debug("state = {}, next run = {}, next report = {}, next scan = {}", getState(), nextTime,
        getNextDownloadTime(), getNextUploadTime());

    taskManager.updateTaskSchedule(getRepositoryName(), taskManager.createHealthCheckSchedule(nextTime),
        getConfiguration(), false);
  }

  @Override
  public String getMessage() {
    return "Health Check Management for Repository " + getRepositoryName();
  }

  public String getRepositoryName() {
    // The repository name is read from the task configuration; it identifies which repository the
    // task, web server and remote calls act on.
    return getConfiguration().getString(REPOSITORY_NAME_KEY);
  }

  private Repository getRepository(final String repositoryName) {
    Repository repo = repositoryManager.get(repositoryName);
    return ((repo != null) && taskManager.isSupported(repo)) ? repo : null;
  }

  /**
   * The state of the task, must be one of {@link State}.
   */
  State getState() {
    // A missing value defaults to INIT, while an unrecognized string makes valueOf throw
    // IllegalArgumentException.
    return State.valueOf(getConfiguration().getString(STATE_KEY, State.INIT.name()));
  }

  void setState(final State state) {
    log.trace("Setting state to: {}", state);
    getConfiguration().setString(STATE_KEY, state.name());
  }

  /**
   * The next time the task should upload a health check scan.
   */
  Date getNextUploadTime() {
    // Returns null when no time has been stored yet.
    return getConfiguration().getDate(NEXT_UPLOAD_TIME_KEY, null);
  }

  void setNextUploadTime(Date nextUploadTime) {
    getConfiguration().setDate(NEXT_UPLOAD_TIME_KEY, nextUploadTime);
  }

  /**
   * The next time the task should attempt to download the health check report.
   */
  Date getNextDownloadTime() {
    return getConfiguration().getDate(NEXT_DOWNLOAD_TIME_KEY, null);
  }

  void setNextDownloadTime(Date nextDownloadTime) {
    getConfiguration().setDate(NEXT_DOWNLOAD_TIME_KEY, nextDownloadTime);
  }
}
