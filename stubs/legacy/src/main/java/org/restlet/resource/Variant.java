/*
 * Stand-in for Restlet 1.x (no registry serves it): the representation variant a client asked for.
 */
package org.restlet.resource;

public class Variant
{
}
