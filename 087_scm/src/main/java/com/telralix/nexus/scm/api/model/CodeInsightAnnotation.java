package com.telralix.nexus.scm.api.model;

/**
 * Marker interface for a code insight annotation.
 */
public interface CodeInsightAnnotation
{
}
