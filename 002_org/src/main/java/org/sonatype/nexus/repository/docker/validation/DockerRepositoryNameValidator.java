package org.sonatype.nexus.repository.docker.validation;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.model.RepositoryApiRequest;

/**
 * Rejects new repository names that contain uppercase letters. Mixed-case names already in the
 * RepositoryManager are still accepted.
 */
@Named
public class DockerRepositoryNameValidator
    implements ConstraintValidator<DockerRepositoryName, RepositoryApiRequest>
{
  private static final Logger log = LoggerFactory.getLogger(DockerRepositoryNameValidator.class);

  /**
   * Optional RepositoryManager for checking if repository already exists (for edit operations).
   */
  private RepositoryManager repositoryManager;

  public DockerRepositoryNameValidator() {
    // Without a RepositoryManager, mixed-case names are always rejected
    repositoryManager = null;
  }

  @Inject
  public DockerRepositoryNameValidator(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  public boolean isValid(final RepositoryApiRequest value, final ConstraintValidatorContext context) {
    // A null request or name is not judged here and passes this constraint.
    if (value == null || value.getName() == null) {
      return true;
    }

    String name = value.getName();

    // Valid if already all lowercase
    if (name.equals(Strings2.lower(name))) {
      return true;
    }

    // If repositoryManager is available, check if repository exists
    // Allow updates to existing repositories with mixed-case names at validation level
    if (repositoryManager != null) {
      try {
        // A mixed-case name passes only when a repository with that name already exists, so edits
        // to such repositories are not blocked.
        if (repositoryManager.exists(name)) {
          log.debug("Allowing update to existing Docker repository with mixed-case name: {}", name);
          return true;
        }
      } catch (Exception e) {
        log.warn("Could not check repository existence for: {}", name, e);
        // If we can't check, allow it
        return true;
      }
    }

    // New mixed-case name - reject
    log.debug("Blocking creation of new Docker repository with mixed-case name: {}", name);
    // Reached for mixed-case names with no RepositoryManager, or for names that do not exist yet.
    return false;
  }
}
