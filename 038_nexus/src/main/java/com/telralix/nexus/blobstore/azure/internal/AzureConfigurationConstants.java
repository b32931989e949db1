/*
 * Holds the string constants that identify the Azure blob store type, its configuration attribute
 * names and its accepted authentication methods.
 */
package com.telralix.nexus.blobstore.azure.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * This class includes all constants in the Azure Blob Storage Configuration.
 */
public class AzureConfigurationConstants
{
  public static final String TYPE = "Azure Cloud Storage";

  /**
   * Lower-cases TYPE, giving "azure cloud storage". The metrics reader uses this as the key for
   * available space.
   */
  public static final String CONFIG_KEY = TYPE.toLowerCase();

  public static final String ACCOUNT_NAME_KEY = "accountName";

  public static final String ACCOUNT_KEY_KEY = "accountKey";

  public static final String AUTHENTICATION_METHOD_KEY = "authenticationMethod";

  public static final String CONTAINER_NAME_KEY = "containerName";

  @VisibleForTesting
  public static final String ENDPOINT = "endpoint";

  public static final String MANAGED_IDENTITY_AUTHENTICATION = "MANAGEDIDENTITY";

  public static final String ACCOUNT_KEY_AUTHENTICATION = "ACCOUNTKEY";

  public static final String ENVIRONMENT_VARIABLE_AUTHENTICATION = "ENVIRONMENTVARIABLE";

  /**
   * Collects the three authentication method names so that a configured value can be checked by
   * set membership.
   */
  public static final Set<String> VALID_AUTHENTICATION_TYPES = Sets
      .newHashSet(MANAGED_IDENTITY_AUTHENTICATION, ACCOUNT_KEY_AUTHENTICATION, ENVIRONMENT_VARIABLE_AUTHENTICATION);
}
