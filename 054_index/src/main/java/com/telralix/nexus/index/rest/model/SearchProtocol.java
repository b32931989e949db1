/*
 * Supplies the search endpoint path filled with a repository id, its wildcard protection pattern,
 * and the request and response classes that XStream must process.
 */
package com.telralix.nexus.index.rest.model;

/**
 * Constaints used in remote protocol
 * 
 *
 */
public class SearchProtocol {

	private SearchProtocol() {
	}

	private static final String REPOSITORY = "REPOSITORY";

	private static final String REPOSITORY_PLACEHOLDER = String.format("{%s}", REPOSITORY);

	private static final String TEMPLATE = String.format("/index/searcher/%s", REPOSITORY_PLACEHOLDER);

	private static final String PROTECTION_TEMPLATE = "/index/searcher/*";

	public static String repositoryAttribute() {
		return REPOSITORY;
	}

	public static String uriTemplate() {
		return TEMPLATE;
	}
	
	public static String protectionUriTemplate() {
		return PROTECTION_TEMPLATE;
	}

	public static String uri(String repositoryId) {
		// A null id is replaced by "", so uri(null) gives "/index/searcher/" while uri("central")
		// gives "/index/searcher/central".
		return uriTemplate().replace(REPOSITORY_PLACEHOLDER, repositoryId == null ? "" : repositoryId);
	}

	public static Class<?>[] serializables() {
		return new Class<?>[] { SearchRequest.class, SearchResponse.class };
	}

}
