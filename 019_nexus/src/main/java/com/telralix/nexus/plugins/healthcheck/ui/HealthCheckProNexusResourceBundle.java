/*
 * Publishes five PNG images from the plugin's /static/images classpath folder as static resources.
 * Each image is served under the matching images/ path with content type image/png.
 * getContributedResouces builds a new list on every call, in the fixed order blue, yellow, orange,
 * red, locked.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;

import org.sonatype.nexus.plugins.rest.AbstractNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.DefaultStaticResource;
import org.sonatype.nexus.plugins.rest.StaticResource;

@Named( "HealthCheckProNexusResourceBundle" )
public class HealthCheckProNexusResourceBundle
    extends AbstractNexusResourceBundle
{

    @Override
    public List<StaticResource> getContributedResouces() {
        List<StaticResource> result = new ArrayList<StaticResource>();
        // The arguments are, in order, the classpath URL of the image bytes, the relative path the
        // image is published under, and its MIME type.
        result.add(new DefaultStaticResource(
            this.getClass().getResource("/static/images/blue.png"),
            "images/blue.png",
            "image/png"));
        result.add(new DefaultStaticResource(
            this.getClass().getResource("/static/images/yellow.png"),
            "images/yellow.png",
            "image/png"));
        result.add(new DefaultStaticResource(
            this.getClass().getResource("/static/images/orange.png"),
            "images/orange.png",
            "image/png"));
        result.add(new DefaultStaticResource(
            this.getClass().getResource("/static/images/red.png"),
            "images/red.png",
            "image/png"));
        result.add(new DefaultStaticResource(
            this.getClass().getResource("/static/images/locked.png"),
            "images/locked.png",
            "image/png"));
        return result;
    }

}
