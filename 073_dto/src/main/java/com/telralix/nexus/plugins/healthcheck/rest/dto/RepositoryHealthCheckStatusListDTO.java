/*
 * Groups a list of RepositoryHealthCheckStatusDTO entries with two flags for eula acceptance and
 * configuration for new repositories. The list is null until addRepository or setRepositories
 * provides one, and both flags default to false.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import java.util.ArrayList;
import java.util.List;

public class RepositoryHealthCheckStatusListDTO {
    private List<RepositoryHealthCheckStatusDTO> repositories;

    /**
     * Primitive booleans, so an unset flag reads as false and is never null.
     */
    private boolean eulaAccepted;
    private boolean configuredForNewRepositories;

    public List<RepositoryHealthCheckStatusDTO> getRepositories() {
        return repositories;
    }

    public void setRepositories( List<RepositoryHealthCheckStatusDTO> repositories ) {
        this.repositories = repositories;
    }

    /**
     * Creates the list on first use; the assignment without this writes the same field. After
     * setRepositories, new entries go into the list the caller passed in.
     */
    public void addRepository( RepositoryHealthCheckStatusDTO repo ) {
        if ( this.repositories == null ) {
            repositories = new ArrayList<RepositoryHealthCheckStatusDTO>();
        }
        this.repositories.add( repo );
    }

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public void setEulaAccepted( boolean eulaAccepted ) {
        this.eulaAccepted = eulaAccepted;
    }

    public boolean isConfiguredForNewRepositories() {
        return configuredForNewRepositories;
    }

    public void setConfiguredForNewRepositories( boolean configuredForNewRepositories ) {
        this.configuredForNewRepositories = configuredForNewRepositories;
    }

}
