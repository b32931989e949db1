/*
 * Stand-in for Restlet 1.x (no registry serves it): the context a resource is called in.
 */
package org.restlet;

public class Context
{
}
