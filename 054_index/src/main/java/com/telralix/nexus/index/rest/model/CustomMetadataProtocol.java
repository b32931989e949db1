/*
 * Holds the path constants for the custom-metadata REST endpoint: the two attribute names, a
 * template with repository and subject placeholders, a wildcard pattern for path protection, and
 * the classes registered with XStream. The uri method fills the template by plain string
 * replacement.
 */
package com.telralix.nexus.index.rest.model;

/**
 * Constaints used in remote protocol
 * 
 * 
 */
public class CustomMetadataProtocol {

	private CustomMetadataProtocol() {
	};

	private static final String REPOSITORY = "REPOSITORY";

	private static final String SUBJECT = "SUBJECT";

	private static final String REPOSITORY_PLACEHOLDER = String.format("{%s}", REPOSITORY);

	private static final String SUBJECT_PLACEHOLDER = String.format("{%s}", SUBJECT);

	/**
	 * Expands to "/index/custom_metadata/{REPOSITORY}/{SUBJECT}"; the placeholders are built from
	 * the attribute names, so the two always match.
	 */
	private static final String TEMPLATE = String.format("/index/custom_metadata/%s/%s", REPOSITORY_PLACEHOLDER, SUBJECT_PLACEHOLDER);

	private static final String PROTECTION_URI_TEMPLATE = "/index/custom_metadata/*/*";

	public static String repositoryAttribute() {
		return REPOSITORY;
	}

	public static String subjectAttribute() {
		return SUBJECT;
	}

	public static String uriTemplate() {
		return TEMPLATE;
	}

	public static String protectionUriTemplate() {
		return PROTECTION_URI_TEMPLATE;
	}

	public static String uri(String repositoryId, String subject) {
		assert repositoryId != null : "Repository must be specified (canot be null)";
		assert subject != null : "Subject must be specified (canot be null)";
		// Replacement is literal and does no URL encoding: uri("releases", "abc") yields
		// "/index/custom_metadata/releases/abc". The asserts fire only when assertions are
		// enabled.
		return uriTemplate().replace(REPOSITORY_PLACEHOLDER, repositoryId).replace(SUBJECT_PLACEHOLDER, subject);
	}

	public static Class<?>[] serializables() {
		return new Class<?>[] { CustomMetadataRequest.class, CustomMetadataResponse.class, CustomMetadata.class };
	}
}
