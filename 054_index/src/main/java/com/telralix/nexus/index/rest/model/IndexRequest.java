/*
 * Carries the statements to index in a single public final list, created through the statements or
 * empty factories; toString reports the list size.
 */
package com.telralix.nexus.index.rest.model;

import com.telralix.index.api.model.Statement;

import java.util.List;

/**
 * POST request to remote repository (Nexus) which indexes given set of statements
 * 
 *
 */
public class IndexRequest {

	public IndexRequest() {
		// Leaves statements null, the same state as empty(), which toString reports as illegal.
		this(null);
	}

	private IndexRequest(List<Statement> statements) {
		super();
		this.statements = statements;
	}

	/**
	 * May be null
	 */
	public final List<Statement> statements;

	public static IndexRequest empty() {
		return new IndexRequest(null);
	}

	public static IndexRequest statements(List<Statement> statements) {
		// Only checked when assertions are enabled.
		assert statements != null : "Statements must be provided (cannot be null)";
		return new IndexRequest(statements);
	}

	@Override
	public String toString() {
		if (statements != null) {
			return String.format("Index %d statements", statements.size());
		} else {
			return "Request is in an illegal state";
		}
	}
}
