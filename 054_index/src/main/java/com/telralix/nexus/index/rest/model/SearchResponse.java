package com.telralix.nexus.index.rest.model;

import com.telralix.index.api.model.Statement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The statements a remote search found.
 */
public class SearchResponse {

	public SearchResponse() {
		this(null);
	}

	public SearchResponse(Collection<Statement> data) {
		super();
		this.data = data == null ? null : new ArrayList<Statement>(data);
	}

	public final List<Statement> data;
}
