/*
 * Bean Validation check for a repository name used in firewall configuration. It looks the name up
 * in the RepositoryManager, then requires the repository to have a format with a non-blank value
 * that FirewallCapability reports as supported. The checks run in a fixed order, and the first
 * failure replaces the default violation with its own message and returns false, so an invalid
 * name always yields exactly one message.
 */
package com.telralix.nexus.clm;

import com.google.common.base.Preconditions;

import javax.validation.ConstraintValidatorContext;

import org.sonatype.nexus.capability.firewall.FirewallCapability;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.validation.ConstraintValidatorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Validator for a repository name specified when configuring Firewall.
 */
@Component
@Scope("prototype")
public class FirewallRepositoryNameValidator
    extends ConstraintValidatorSupport<FirewallRepositoryName, String>
{
  /**
   * Injected once through the constructor; checkNotNull makes construction fail at once instead of
   * at the first isValid call.
   */
  private final RepositoryManager repositoryManager;

  @Autowired
  public FirewallRepositoryNameValidator(
      final RepositoryManager repositoryManager)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public boolean isValid(final String name, final ConstraintValidatorContext context) {
    // Handle null/blank name
    if (Strings2.isBlank(name)) {
      // Disabling the default violation means only the specific message below is reported, not the
      // annotation's generic one; each later failure branch repeats this pair of calls for the
      // same reason.
      context.disableDefaultConstraintViolation();
      context.buildConstraintViolationWithTemplate("Repository name cannot be blank")
          .addConstraintViolation();
      return false;
    }

    // Check if repository exists
    Repository repository = repositoryManager.get(name);
    if (repository == null) {
      context.disableDefaultConstraintViolation();
      context.buildConstraintViolationWithTemplate("Repository not found: " + name)
          .addConstraintViolation();
      return false;
    }

    // Check if repository has format
    if (repository.getFormat() == null) {
      context.disableDefaultConstraintViolation();
      context.buildConstraintViolationWithTemplate("Repository '" + name + "' has no format defined")
          .addConstraintViolation();
      return false;
    }

    // Check if format is not blank
    String format = repository.getFormat().getValue();
    if (Strings2.isBlank(format)) {
      context.disableDefaultConstraintViolation();
      context.buildConstraintViolationWithTemplate("Repository '" + name + "' has an invalid format")
          .addConstraintViolation();
      return false;
    }

    // Check if format is supported
    if (!FirewallCapability.isFirewallSupportedFormat(format)) {
      context.disableDefaultConstraintViolation();
      context.buildConstraintViolationWithTemplate("Repository '" + name +
          "' has format '" + format + "' which is not supported by Firewall")
          .addConstraintViolation();
      return false;
    }

    return true;
  }
}
