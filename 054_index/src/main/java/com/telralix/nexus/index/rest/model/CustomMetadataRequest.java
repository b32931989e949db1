package com.telralix.nexus.index.rest.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The custom metadata a user sets on a subject.
 */
public class CustomMetadataRequest {

	public CustomMetadataRequest() {
		this(null);
	}

	public CustomMetadataRequest(Collection<CustomMetadata> data) {
		super();
		this.data = data == null ? null : new ArrayList<CustomMetadata>(data);
	}

	public final List<CustomMetadata> data;

	public static CustomMetadataRequest empty() {
		return new CustomMetadataRequest(new ArrayList<CustomMetadata>());
	}
}
