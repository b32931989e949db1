/*
 * Serializable configuration model holding a version string (default 2.8.0), an encoding (default
 * UTF-8) and a list of key server URLs.
 */
package com.telralix.nexus.pgp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration
        implements org.sonatype.configuration.Configuration, Serializable
{
    public static final String MODEL_VERSION = "2.8.0";

    private String version = MODEL_VERSION;

    /**
     * Left null until first read; getServerUrls creates it, so addServerUrl and removeServerUrl
     * never see null.
     */
    private List<String> serverUrls;

    private String modelEncoding = "UTF-8";

    public void addServerUrl(String string) {
        getServerUrls().add(string);
    }

    public String getModelEncoding() {
        return modelEncoding;
    }

    public List<String> getServerUrls() {
        if (serverUrls == null) {
            serverUrls = new ArrayList<String>();
        }
        return serverUrls;
    }

    public String getVersion() {
        return version;
    }

    public void removeServerUrl(String string) {
        getServerUrls().remove(string);
    }

    public void setModelEncoding(String modelEncoding) {
        this.modelEncoding = modelEncoding;
    }

    public void setServerUrls(List<String> serverUrls) {
        // Keeps the caller's list reference itself, so later add and remove calls change that
        // list; passing null just falls back to lazy creation on the next read.
        this.serverUrls = serverUrls;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
