package com.telralix.nexus.index.base.vocabulary;

/**
 * Namespace constants that separate custom metadata descriptions by source: entered by hand or
 * uploaded.
 */
public interface NEXUS
{

    /**
     * Namespace used for manually entered custom metadata descriptions.
     */
    String NAMESPACE_CUSTOM_METADATA_MANUAL = "urn:nexus/user#";

    /**
     * Namespace used for uploaded custom metadata descriptions.
     */
    String NAMESPACE_CUSTOM_METADATA_UPLOADED = "urn:nexus/repository#";
}
