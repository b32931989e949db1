/*
 * Supplies the security configuration of staging privileges and roles, built from the staging
 * profiles and their repositories. Event-bus handlers for a profile being added or removed and a
 * repository being created or dropped set the dirty flag and queue the event. For removals they
 * also first clean stale ids from the stored security configuration. doGetConfiguration then
 * either rebuilds the whole Configuration from StagingConfiguration or drains the queue and edits
 * the cached Configuration in place. Ids follow string patterns such as staging-<profile>-<method>
 * and staging-repository-<repo>-<method>, and the removal code matches those same patterns.
 */
package com.telralix.nexus.staging.security;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.staging.events.StagingProfileAddedEvent;
import com.telralix.nexus.staging.events.StagingProfileRemovedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryCreatedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryDroppedEvent;
import com.telralix.nexus.staging.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.plexus.appevents.Event;
import org.sonatype.security.events.AuthorizationConfigurationChanged;
import org.sonatype.security.model.CPrivilege;
import org.sonatype.security.model.CProperty;
import org.sonatype.security.model.CRole;
import org.sonatype.security.model.Configuration;
import org.sonatype.security.realms.tools.AbstractDynamicSecurityResource;
import org.sonatype.security.realms.tools.ConfigurationManager;
import org.sonatype.security.realms.tools.DynamicSecurityResource;
import org.sonatype.sisu.goodies.eventbus.EventBus;

@Named("StagingDynamicSecurityResource")
public class StagingDynamicSecurityResource
    extends AbstractDynamicSecurityResource
    implements DynamicSecurityResource
{

  /**
   * Wildcard profile or method; buildPrivilege maps it to admin and all when forming ids.
   */
  private static final String ALL = "*";

  /**
   * Profile id used for the all-profiles roles, for example staging-repository-admin, and appended
   * to method values in non-owner privileges.
   */
  private static final String ADMIN = "admin";

  private static final String PREFIX_STAGING_PROMOTER = "staging-promoter";

  private static final String PREFIX_STAGING_DEPLOYER = "staging-deployer";

  private final StagingConfiguration stagingConfiguration;

  private final ConfigurationManager configManager;

  private final EventBus eventBus;

  /**
   * The method names serve both as privilege id suffixes and as the method property value.
   */
  public static final String METHOD_STAGE = "stage";

  public static final String METHOD_FINISH = "finish";

  public static final String METHOD_DROP = "drop";

  public static final String METHOD_READ = "read";

  public static final String METHOD_PROMOTE = "promote";

  private final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Events received since the last doGetConfiguration. A concurrent queue lets handlers add while
   * doGetConfiguration polls.
   */
  private final Queue<Event<?>> pendingEvents = new ConcurrentLinkedQueue<Event<?>>();

  /**
   * Cached result of doGetConfiguration; it is null until the first call, and incremental updates
   * edit it in place.
   */
  private Configuration configuration;

  @Inject
  public StagingDynamicSecurityResource(final StagingConfiguration stagingConfiguration,
                                        @Named("default") final ConfigurationManager configManager,
                                        final EventBus eventBus)
  {
    this.stagingConfiguration = Preconditions.checkNotNull(stagingConfiguration);
    this.configManager = Preconditions.checkNotNull(configManager);
    this.eventBus = Preconditions.checkNotNull(eventBus);
    // Registering here makes the @Subscribe methods below receive staging events from the bus.
    eventBus.register(this);
  }

  // events

  @Subscribe
  public void onStagingProfileAddedEvent(final StagingProfileAddedEvent evt) {
    // No stored cleanup is needed for an added profile; the queued event makes the next
    // doGetConfiguration add the profile's privileges and roles.
    setDirty(true);
    pendingEvents.add(evt);
  }

  @Subscribe
  public void onStagingProfileRemovedEvent(final StagingProfileRemovedEvent evt) {
    setDirty(true);
    // Deletes the profile's five non-owner staging privileges and its three roles from the stored
    // security configuration, then saves. For profile p1 these are staging-p1-stage through
    // staging-p1-read, staging-deployer-p1, staging-promoter-p1 and staging-repository-p1.
    final String profileId = evt.getProfile().getId();
    configManager.cleanRemovedPrivilege("staging-" + profileId + "-" + METHOD_STAGE);
    configManager.cleanRemovedPrivilege("staging-" + profileId + "-" + METHOD_DROP);
    configManager.cleanRemovedPrivilege("staging-" + profileId + "-" + METHOD_FINISH);
    configManager.cleanRemovedPrivilege("staging-" + profileId + "-" + METHOD_PROMOTE);
    configManager.cleanRemovedPrivilege("staging-" + profileId + "-" + METHOD_READ);
    configManager.cleanRemovedRole(PREFIX_STAGING_DEPLOYER + "-" + profileId);
    configManager.cleanRemovedRole(PREFIX_STAGING_PROMOTER + "-" + profileId);
    configManager.cleanRemovedRole("staging-repository-" + profileId);
    configManager.save();
    pendingEvents.add(evt);
  }

  @Subscribe
  public void onStagingRepositoryCreatedEvent(final StagingRepositoryCreatedEvent evt) {
    // The new repository's privileges and role references are added when the queued event is
    // applied.
    setDirty(true);
    pendingEvents.add(evt);
  }

  @Subscribe
  public void onStagingRepositoryDroppedEvent(final StagingRepositoryDroppedEvent evt) {
    setDirty(true);
    final String repositoryId = evt.getRepositoryId();
    // Deletes the repository's view privilege reference and its four target privilege ids from the
    // stored configuration, then saves.
    configManager.cleanRemovedPrivilege("repository-" + repositoryId);
    configManager.cleanRemovedPrivilege("staging-repository-" + repositoryId + "-create");
    configManager.cleanRemovedPrivilege("staging-repository-" + repositoryId + "-read");
    configManager.cleanRemovedPrivilege("staging-repository-" + repositoryId + "-update");
    configManager.cleanRemovedPrivilege("staging-repository-" + repositoryId + "-delete");
    configManager.save();
    pendingEvents.add(evt);
  }

  /**
   * Returns the cached configuration after refreshing it in one of two ways. Events are applied
   * one by one, in arrival order, to the existing objects, so roles and privileges from an earlier
   * build must still be present.
   */
  public Configuration doGetConfiguration() {
    log.debug("Re-generating StagingDynamicSecurityResource...");

    // A full rebuild runs on the first call or whenever nothing is queued. Otherwise the else
    // branch applies the queued events incrementally.
    if (configuration == null || pendingEvents.isEmpty()) {
      configuration = new Configuration();
      // Queued events are discarded because the rebuild reads the current profiles straight from
      // StagingConfiguration.
      pendingEvents.clear();
      // Eleven global privileges follow: six non-owner ones with profile * (all, stage, close,
      // drop, read, promote), then five owner ones. This first one gets id staging-admin-all.
      configuration.addPrivilege(
          buildPrivilege("Staging: All Profiles - (all)", "Privilege that gives full access to all profiles.", ALL,
              ALL, false));
      configuration.addPrivilege(
          buildPrivilege("Staging: All Profiles - (" + METHOD_STAGE + ")",
              "Privilege that allows user to deploy to any profile.", ALL, METHOD_STAGE, false));
      configuration.addPrivilege(
          buildPrivilege("Staging: All Profiles - (close)",
              "Privilege that allows user to close staging repositories in any profile.", ALL, METHOD_FINISH, false));
      configuration.addPrivilege(
          buildPrivilege("Staging: All Profiles - (" + METHOD_DROP + ")",
              "Privilege that allows user to drop staged repositories in any profile.", ALL, METHOD_DROP, false));
      configuration.addPrivilege(
          buildPrivilege("Staging: All Profiles - (" + METHOD_READ + ")",
              "Privilege that allows user to retrieve details of any profile.", ALL, METHOD_READ, false));
      configuration.addPrivilege(
          buildPrivilege("Staging: All Profiles - (" + METHOD_PROMOTE + ")",
              "Privilege that allows user to promote closed repositories in any profile.", ALL, METHOD_PROMOTE, false));
      // Owner variants carry the same method but owner=true. This one gets id
      // staging-admin-stage-owner and a plain stage method value.
      configuration.addPrivilege(
          buildPrivilege("Staging: Owner All Profiles - (" + METHOD_STAGE + ")",
              "Privilege that allows repository owner (creator) to deploy to any profile.", ALL, METHOD_STAGE, true));
      configuration.addPrivilege(
          buildPrivilege("Staging: Owner All Profiles - (close)",
              "Privilege that allows repository owner (creator) to close staging repositories in any profile.", ALL,
              METHOD_FINISH, true));
      configuration.addPrivilege(
          buildPrivilege("Staging: Owner All Profiles - (" + METHOD_DROP + ")",
              "Privilege that allows repository owner (creator) to drop staged repositories in any profile.", ALL,
              METHOD_DROP, true));
      configuration.addPrivilege(
          buildPrivilege("Staging: Owner All Profiles - (" + METHOD_READ + ")",
              "Privilege that allows repository owner (creator) to retrieve details of any profile.", ALL,
              METHOD_READ, true));
      configuration.addPrivilege(
          buildPrivilege("Staging: Owner All Profiles - (" + METHOD_PROMOTE + ")",
              "Privilege that allows repository owner (creator) to promote closed repositories in any profile.", ALL,
              METHOD_PROMOTE, true));
  
      List<CProfile> profiles = stagingConfiguration.listProfiles();
      // Gathers every repository of every profile, so the admin repository role references them
      // all; toArray feeds the varargs helper.
      List<CStageRepository> repositories = getRepositories(profiles.toArray(new CProfile[profiles.size()]));
      configuration.addRole(buildRole("Staging: Repositories (" + ADMIN + ")",
          "Role that gives read and view access to all repositories created by all staging profiles.", ADMIN, repositories));
  
      // Because the profile id is admin, the deployer and promoter roles get the unqualified ids
      // staging-deployer and staging-promoter. The deployer nests staging-repository-admin, built
      // just above.
      configuration.addRole(buildDeployerRole("Staging: Deployer (" + ADMIN + ")",
          "Role that gives access to stage to any profile (as well as close and drop the staged repositories).", ADMIN));
  
      configuration.addRole(buildPromoterRole("Staging: Promoter (" + ADMIN + ")",
          "Role that gives full stage access to any profile (as well as close, drop and promote the staged repositories).", ADMIN));
  
      for (CProfile profile : profiles) {
        addProfilePrivileges(profile);
      }
      
      // Only the full rebuild clears the dirty flag and posts AuthorizationConfigurationChanged;
      // the incremental branch does neither.
      setDirty(false);
      eventBus.post(new AuthorizationConfigurationChanged());
    } else {
      // poll drains in FIFO order, and events queued while this loop runs are applied in the same
      // pass.
      while(!pendingEvents.isEmpty()) {
        final Event<?> evt = pendingEvents.poll();
  
        if (evt instanceof StagingProfileAddedEvent) {
          addProfilePrivileges(((StagingProfileAddedEvent)evt).getProfile());
        } else if (evt instanceof StagingProfileRemovedEvent) {
          final CProfile removedProfile = ((StagingProfileRemovedEvent)evt).getProfile();
          final String profileId = removedProfile.getId();
          // For each of the five methods, both the plain and the owner id are listed, for example
          // staging-p1-read and staging-p1-read-owner. The loop below adds five ids per repository
          // of the profile.
          final List<String> ids = new ArrayList<String>();
          for (final String method : Arrays.asList(METHOD_STAGE, METHOD_FINISH, METHOD_DROP, METHOD_READ, METHOD_PROMOTE)) {
            ids.add("staging-" + profileId + "-" + method);
            ids.add("staging-" + profileId + "-" + method + "-owner");
          }
          // Repositories come from the removed profile object carried by the event, not from
          // StagingConfiguration.
          for (final CStageRepository repository : getRepositories(removedProfile)) {
            ids.add("repository-" + repository.getId());
            for (final String method : Arrays.asList("create", "read", "update", "delete")) {
              ids.add("staging-repository-" + repository.getId() + "-" + method);
            }
          }
          // These match the ids that buildRole, buildDeployerRole and buildPromoterRole give a
          // non-admin profile.
          final List<String> roleIds = Arrays.asList("staging-repository-" + profileId,
              PREFIX_STAGING_DEPLOYER + "-" + profileId, PREFIX_STAGING_PROMOTER + "-" + profileId);
          for(final Iterator<CPrivilege> iterator = configuration.getPrivileges().iterator(); iterator.hasNext();) {
            final CPrivilege priv = iterator.next();
            // This matches only the exact privilege ids generated for this profile and its
            // repositories.
            if (ids.contains(priv.getId()))
              iterator.remove();
          }
          for (final Iterator<CRole> roleIterator = configuration.getRoles().iterator(); roleIterator.hasNext();) {
            final CRole role = roleIterator.next();
            // Roles tied to the profile are dropped outright. Surviving roles lose any privilege
            // reference generated for the profile.
            if (roleIds.contains(role.getId())) {
              roleIterator.remove();
            } else {
              for(final Iterator<String> it = role.getPrivileges().iterator(); it.hasNext();) {
                final String priv = it.next();
                if (ids.contains(priv))
                  it.remove();
              }
            }
          }
        } else if (evt instanceof StagingRepositoryCreatedEvent) {
          String repoId = ((StagingRepositoryCreatedEvent) evt).getRepositoryId();
          // Grants the new repository's five privilege ids to both the all-profiles repository
          // role and the profile's own repository role. For example, repo r7 in profile p1 adds
          // repository-r7 and staging-repository-r7-create through -delete to
          // staging-repository-admin and staging-repository-p1.
          CRole role = getRole("staging-repository-" + ADMIN);
          role.addPrivilege("repository-" + repoId);
          role.addPrivilege("staging-repository-" + repoId + "-create");
          role.addPrivilege("staging-repository-" + repoId + "-read");
          role.addPrivilege("staging-repository-" + repoId + "-update");
          role.addPrivilege("staging-repository-" + repoId + "-delete");

          String profileId = ((StagingRepositoryCreatedEvent) evt).getProfile().getId();
          role = getRole("staging-repository-" + profileId);
          role.addPrivilege("repository-" + repoId);
          role.addPrivilege("staging-repository-" + repoId + "-create");
          role.addPrivilege("staging-repository-" + repoId + "-read");
          role.addPrivilege("staging-repository-" + repoId + "-update");
          role.addPrivilege("staging-repository-" + repoId + "-delete");

          // Re-reads the profile to find the CStageRepository with the event's id, because
          // buildPrivilege needs its repository target and repository id.
          CProfile profile = stagingConfiguration.readProfile(profileId);
          List<CStageRepository> repos = getRepositories(profile);
          CStageRepository stageRepository = null;
          for (CStageRepository cStageRepository : repos) {
            if (repoId.equals(cStageRepository.getId())) {
              stageRepository = cStageRepository;
              break;
            } 
          }          
          configuration.addPrivilege(buildPrivilege(profile, stageRepository, "create"));
          configuration.addPrivilege(buildPrivilege(profile, stageRepository, "read"));
          configuration.addPrivilege(buildPrivilege(profile, stageRepository, "update"));
          configuration.addPrivilege(buildPrivilege(profile, stageRepository, "delete"));
        } else if (evt instanceof StagingRepositoryDroppedEvent) {

          String repoId = ((StagingRepositoryDroppedEvent) evt).getRepositoryId();
          // These are the same five ids granted on creation. They are taken out of both repository
          // roles, and any matching privilege entries are deleted.
          List<String> privs = Arrays.asList("repository-" + repoId, 
              "staging-repository-" + repoId + "-create", 
              "staging-repository-" + repoId + "-read", 
              "staging-repository-" + repoId + "-update", 
              "staging-repository-" + repoId + "-delete");

          CRole role = getRole("staging-repository-" + ADMIN);
          role.getPrivileges().removeAll(privs);
          String profileId = ((StagingRepositoryDroppedEvent) evt).getProfile().getId();
          role = getRole("staging-repository-" + profileId);
          role.getPrivileges().removeAll(privs);
          for(final Iterator<CPrivilege> it = configuration.getPrivileges().iterator(); it.hasNext();) {
            final CPrivilege priv = it.next();
            if (privs.contains(priv.getId()))
              it.remove();
          }
        }
      }
    }
    return configuration;
  }

  /**
   * Linear search of the cached roles by exact id; returns null when none matches.
   */
  private CRole getRole(String id) {
    for (CRole role : configuration.getRoles()) {
      if (id.equals(role.getId())) {
        return role;
      }
    }
    return null;
  }

  /**
   * Adds everything that belongs to one profile: nine staging privileges, four target privileges
   * per repository, and three roles. It is used by both the full rebuild and the profile-added
   * event, so the ids must stay in step with the removal code.
   */
  protected void addProfilePrivileges(final CProfile profile) {

    configuration.addPrivilege(
        buildPrivilege("Staging: Profile " + profile.getName() + " - (" + METHOD_STAGE + ")",
            "Privilege that allows user to deploy to the " + profile.getName() + " profile.", profile.getId(),
            METHOD_STAGE, false));
    configuration.addPrivilege(
        buildPrivilege("Staging: Profile " + profile.getName() + " - (close)",
            "Privilege that allows user to close staging repositories in the " + profile.getName()
                + " profile", profile.getId(), METHOD_FINISH, false));
    configuration.addPrivilege(buildPrivilege("Staging: Profile " + profile.getName() + " - (" + METHOD_DROP + ")",
        "Privilege that allows user to drop staged repositories in the " + profile.getName() + " profile.", profile
            .getId(), METHOD_DROP, false));
    configuration.addPrivilege(buildPrivilege("Staging: Profile " + profile.getName() + " - (" + METHOD_READ + ")",
        "Privilege that allows user to retrieve details of the " + profile.getName() + " profile.", profile.getId(),
        METHOD_READ, false));
    configuration.addPrivilege(
        buildPrivilege("Staging: Profile " + profile.getName() + " - (" + METHOD_PROMOTE + ")",
            "Privilege that allows user to promote closed repositories in the " + profile.getName() + " profile.",
            profile.getId(), METHOD_PROMOTE, false));
    // The owner variants cover close, drop, read and promote, giving ids such as
    // staging-p1-finish-owner.
    configuration.addPrivilege(
        buildPrivilege("Staging: Owner Profile " + profile.getName() + " - (close)",
            "Privilege that allows repository owner (creator) to close staging repositories in the " + profile
                .getName() + " profile", profile.getId(), METHOD_FINISH, true));
    configuration.addPrivilege(
        buildPrivilege("Staging: Owner Profile " + profile.getName() + " - (" + METHOD_DROP + ")",
            "Privilege that allows repository owner (creator) to drop staged repositories in the " + profile
                .getName() + " profile.", profile.getId(), METHOD_DROP, true));
    configuration.addPrivilege(buildPrivilege("Staging: Owner Profile " + profile.getName() + " - (" + METHOD_READ + ")",
        "Privilege that allows repository owner (creator) to retrieve details of the " + profile.getName()
            + " profile.", profile.getId(), METHOD_READ, true));
    configuration.addPrivilege(
        buildPrivilege("Staging: Owner Profile " + profile.getName() + " - (" + METHOD_PROMOTE + ")",
            "Privilege that allows repository owner (creator) to promote closed repositories in the " + profile
                .getName() + " profile.", profile.getId(), METHOD_PROMOTE, true));
    // Staged and staging repositories alike each get create, read, update and delete target
    // privileges.
    List<CStageRepository> repositories = getRepositories(profile);
    for (CStageRepository stageRepository : repositories) {
      configuration.addPrivilege(buildPrivilege(profile, stageRepository, "create"));
      configuration.addPrivilege(buildPrivilege(profile, stageRepository, "read"));
      configuration.addPrivilege(buildPrivilege(profile, stageRepository, "update"));
      configuration.addPrivilege(buildPrivilege(profile, stageRepository, "delete"));
    }
    configuration.addRole(buildRole("Staging: Repositories (" + profile.getName() + ")",
        "Role that gives read and view access to all repositories created by the " + profile.getName()
            + " staging profile.", profile.getId(), repositories));
    configuration.addRole(buildDeployerRole("Staging: Deployer (" + profile.getName() + ")",
        "Role that gives access to stage to the " + profile.getName()
            + " profile (as well as close and drop the staged repositories).", profile.getId()));
    configuration.addRole(buildPromoterRole("Staging: Promoter (" + profile.getName() + ")",
        "Role that gives full stage access to the " + profile.getName()
            + " profile (as well as close, drop and promote the staged repositories).", profile.getId()));
  }

  /**
   * Builds a target privilege that grants one method on a single repository through the profile's
   * repository target. Its id, for example staging-repository-r7-read, is the one that buildRole
   * references.
   */
  private CPrivilege buildPrivilege(CProfile profile, CStageRepository repository, String method) {
    CPrivilege priv = new CPrivilege();
    priv.setId("staging-repository-" + repository.getId() + "-" + method);
    priv.setName("Staging Repository: " + repository.getId() + " (" + method + ")");
    priv.setDescription(
        "Repository Target privilege that gives " + method + " access to all artifacts in the staging repository created by the " + profile
            .getName() + " profile.");

    priv.setType("target");

    CProperty cProperty = new CProperty();
    cProperty.setKey("method");
    cProperty.setValue(method);
    priv.addProperty(cProperty);

    cProperty = new CProperty();
    cProperty.setKey("repositoryTargetId");
    cProperty.setValue(profile.getRepositoryTargetId());
    priv.addProperty(cProperty);

    cProperty = new CProperty();
    cProperty.setKey("repositoryId");
    cProperty.setValue(repository.getId());
    priv.addProperty(cProperty);

    priv.setReadOnly(true);
    return priv;
  }

  protected CPrivilege buildPrivilege(final String name, final String description, final String profileId,
                                      final String method, final boolean owner)
  {
    CPrivilege priv = new CPrivilege();
    // The wildcard maps to readable id parts. For example, ("*", "*", false) gives
    // staging-admin-all, and ("p1", "drop", true) gives staging-p1-drop-owner.
    priv.setId("staging-" + (profileId.equals(ALL) ? ADMIN : profileId) + "-" + (method.equals(ALL) ? "all" : method) +
        (owner ? "-owner" : ""));
    priv.setName(name);
    priv.setDescription(description);

    priv.setType("staging");

    CProperty prop = new CProperty();
    prop.setKey("profile");
    prop.setValue(profileId);
    priv.addProperty(prop);

    prop = new CProperty();
    prop.setKey("method");
    // Non-owner privileges also list the method with admin appended. For example, stage becomes
    // "stage,stageadmin", while the owner variant keeps just "stage".
    prop.setValue(method + (owner ? "" : "," + method + ADMIN));
    priv.addProperty(prop);

    priv.setReadOnly(true);
    return priv;
  }

  /**
   * Role id staging-repository-<profileId>; for each repository it lists the view privilege
   * repository-<id> and the four target privilege ids. An empty repository list yields a role with
   * no privileges.
   */
  protected CRole buildRole(final String name, final String description, final String profileId,
                            List<CStageRepository> repositories)
  {
    CRole role = new CRole();
    role.setId("staging-repository-" + profileId);
    role.setName(name);
    role.setDescription(description);
    role.setSessionTimeout(60);

    List<String> privileges = new ArrayList<String>();
    for (CStageRepository repository : repositories) {
      privileges.add("repository-" + repository.getId());
      privileges.add("staging-repository-" + repository.getId() + "-create");
      privileges.add("staging-repository-" + repository.getId() + "-read");
      privileges.add("staging-repository-" + repository.getId() + "-update");
      privileges.add("staging-repository-" + repository.getId() + "-delete");
    }
    role.setPrivileges(privileges);

    role.setReadOnly(true);
    return role;
  }

  /**
   * Grants general staging privileges plus the profile's stage, read, finish and drop privileges.
   * It inherits the repository role of the same profile through the nested role set below.
   */
  protected CRole buildDeployerRole(final String name, final String description, final String profileId) {
    CRole role = new CRole();
    // the admin profile gets the unqualified role id
    role.setId(PREFIX_STAGING_DEPLOYER + (ADMIN.equals(profileId) ? "" : "-" + profileId));
    role.setName(name);
    role.setDescription(description);
    role.setSessionTimeout(60);

    List<String> privileges = new ArrayList<String>();
    privileges.add("staging-deploy");
    privileges.add("staging-start");
    privileges.add("staging-drop");
    privileges.add("staging-finish");
    privileges.add("staging-" + profileId + "-" + METHOD_STAGE);
    privileges.add("staging-" + profileId + "-" + METHOD_READ);
    privileges.add("staging-" + profileId + "-" + METHOD_FINISH);
    privileges.add("staging-" + profileId + "-" + METHOD_DROP);
    privileges.add("staging-profile-read");
    privileges.add("staging-profile-repositories");
    privileges.add("46");

    role.setPrivileges(privileges);
    // The nested id must match the one buildRole produced for the same profile id.
    role.setRoles(Arrays.asList("staging-repository-" + profileId));

    role.setReadOnly(true);
    return role;
  }

  /**
   * Grants the profile's promote privilege plus the general staging-promote privilege. The id is
   * qualified as in the deployer role, for example staging-promoter-p1.
   */
  protected CRole buildPromoterRole(final String name, final String description, final String profileId) {
    CRole role = new CRole();
    // the admin profile gets the unqualified role id
    String qualifier = ADMIN.equals(profileId) ? "" : "-" + profileId;
    role.setId(PREFIX_STAGING_PROMOTER + qualifier);
    role.setName(name);
    role.setDescription(description);
    role.setSessionTimeout(60);

    List<String> privileges = new ArrayList<String>();
    privileges.add("staging-" + profileId + "-" + METHOD_PROMOTE);
    privileges.add("staging-" + METHOD_PROMOTE);
    
    role.setPrivileges(privileges);
    role.setRoles(null);

    role.setReadOnly(true);
    return role;
  }

  /**
   * Concatenates each profile's staged and then staging repositories, keeping profile order.
   * Duplicates are not removed, and no profiles yields an empty list.
   */
  protected List<CStageRepository> getRepositories(CProfile... profiles) {
    List<CStageRepository> repositories = new ArrayList<CStageRepository>();
    for (CProfile profile : profiles) {
      repositories.addAll(profile.getStagedRepositories());
      repositories.addAll(profile.getStagingRepositories());
    }
    return repositories;
  }

  /**
   * Set true by every event handler and cleared only by a full rebuild in doGetConfiguration.
   */
  public boolean isDirty() {
    return dirty;
  }

  protected void setDirty(boolean dirty) {
    this.dirty = dirty;
  }
}
