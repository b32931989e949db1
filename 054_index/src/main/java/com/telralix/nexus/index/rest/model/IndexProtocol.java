/*
 * Builds the paths for the indexing and removal endpoints from one repository placeholder, and
 * names the request classes that XStream must process.
 */
package com.telralix.nexus.index.rest.model;

/**
 * Constaints used in remote protocol
 * 
 *
 */
public class IndexProtocol {

	private IndexProtocol() {
	}

	private static final String REPOSITORY = "REPOSITORY";

	private static final String REPOSITORY_PLACEHOLDER = String.format("{%s}", REPOSITORY);

	/**
	 * Expands to "/index/indexer/index/{REPOSITORY}"; TEMPLATE_REMOVE follows the same form with
	 * "remove".
	 */
	private static final String TEMPLATE_INDEX = String.format("/index/indexer/index/%s", REPOSITORY_PLACEHOLDER);
	
	private static final String TEMPLATE_REMOVE = String.format("/index/indexer/remove/%s", REPOSITORY_PLACEHOLDER);

	public static String repositoryAttribute() {
		return REPOSITORY;
	}

	public static String uriTemplateForIndexing() {
		return TEMPLATE_INDEX;
	}
	
	public static String uriTemplateForRemoving() {
		return TEMPLATE_REMOVE;
	}

	public static String uriForIndexing(String repositoryId) {
		// A null id becomes the empty string, so uriForIndexing(null) gives
		// "/index/indexer/index/" instead of failing; uriForRemoving treats null the same way.
		return uriTemplateForIndexing().replace(REPOSITORY_PLACEHOLDER, repositoryId == null ? "" : repositoryId);
	}
	
	public static String uriForRemoving(String repositoryId) {
		return uriTemplateForRemoving().replace(REPOSITORY_PLACEHOLDER, repositoryId == null ? "" : repositoryId);
	}

	public static Class<?>[] serializables() {
		return new Class<?>[] { IndexRequest.class, RemoveRequest.class };
	}

}
