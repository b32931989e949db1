/*
 * Collects GAVDetailDTO entries in a list that stays null until addGav or setGavs supplies one.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import java.util.ArrayList;
import java.util.List;

public class GAVDetailListDTO {
    private List<GAVDetailDTO> gavs;

    public List<GAVDetailDTO> getGavs() {
        return gavs;
    }

    public void setGavs( List<GAVDetailDTO> gavs ) {
        this.gavs = gavs;
    }

    /**
     * Creates the list lazily, so getGavs returns null, not an empty list, when nothing was added.
     */
    public void addGav( GAVDetailDTO gav ) {
        if ( this.gavs == null ) {
            this.gavs = new ArrayList<GAVDetailDTO>();
        }
        this.gavs.add( gav );
    }
}
