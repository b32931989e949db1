package com.telralix.nexus.index.rest.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The custom metadata known about a subject.
 */
public class CustomMetadataResponse {

	public CustomMetadataResponse() {
		this(null);
	}

	public CustomMetadataResponse(Collection<CustomMetadata> data) {
		super();
		this.data = data == null ? null : new ArrayList<CustomMetadata>(data);
	}

	public final List<CustomMetadata> data;
}
