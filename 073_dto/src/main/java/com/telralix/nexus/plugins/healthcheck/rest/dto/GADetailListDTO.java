/*
 * Collects GADetailDTO entries in a list that stays null until addGa or setGas supplies one.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import java.util.ArrayList;
import java.util.List;

public class GADetailListDTO {
    private List<GADetailDTO> gas;

    public List<GADetailDTO> getGas() {
        return gas;
    }

    public void setGas(List<GADetailDTO> gas) {
        this.gas = gas;
    }
    
    /**
     * Creates the list lazily, so getGas returns null, not an empty list, when nothing was added.
     */
    public void addGa(GADetailDTO ga) {
        if ( this.gas == null ) {
            this.gas = new ArrayList<GADetailDTO>();
        }
        this.gas.add(ga);
    }
}
