package com.telralix.nexus.index.rest.model;

import com.telralix.index.api.query.grammar.Condition;
import com.telralix.index.base.checksum.SubjectChecksum;

import java.util.List;

/**
 * A search of a remote index: the condition, and the checksums of the subjects the caller already
 * knows, so that only what changed needs to come back.
 */
public class SearchRequest {

	public SearchRequest() {
		this(null, null);
	}

	public SearchRequest(Condition condition, List<SubjectChecksum> checksums) {
		super();
		this.condition = condition;
		this.checksums = checksums;
	}

	public final Condition condition;

	public final List<SubjectChecksum> checksums;
}
