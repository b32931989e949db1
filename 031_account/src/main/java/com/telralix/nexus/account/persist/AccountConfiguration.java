package com.telralix.nexus.account.persist;

import java.util.List;

import com.telralix.nexus.account.persist.model.CActivationPair;

/**
 * The stored settings of the plugin: pending activation codes and the default roles of new accounts.
 */
public interface AccountConfiguration
{
    void createActivationPair( CActivationPair activationPair );

    CActivationPair readActivationPair( String activationCode );

    void deleteActivationPair( String activationCode );

    List<CActivationPair> listActivationPairs();

    List<String> getDefaultRoles();

    void setDefaultRoles( List<String> roles );

    void save();

    /**
     * Drops the loaded settings; the next read loads the file again.
     */
    void clearCache();
}
