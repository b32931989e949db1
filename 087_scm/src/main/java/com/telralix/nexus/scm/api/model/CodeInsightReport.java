package com.telralix.nexus.scm.api.model;

/**
 * Marker interface for a code insight report.
 */
public interface CodeInsightReport
{
}
