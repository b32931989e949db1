package com.telralix.nexus.index.rest.model;

import com.telralix.index.api.model.Resource;
import com.telralix.index.api.model.Statement;

import java.util.List;

/**
 * Request to remote repository (Nexus) which removes statements
 * 
 *
 */
public class RemoveRequest {

	/**
	 * All criteria are null and allStatements is false, which toString reports as an illegal
	 * state.
	 */
	public RemoveRequest() {
		this(null, null, null, false);
	}

	private RemoveRequest(List<Statement> statements, List<Resource> resources, List<Resource> contexts,
			boolean allStatements) {
		super();
		this.statements = statements;
		this.resources = resources;
		this.contexts = contexts;
		this.allStatements = allStatements;
	}

	/**
	 * May be null - remove all specified statements
	 */
	public final List<Statement> statements;

	/**
	 * May be null - remove all statements about specified resources
	 */
	public final List<Resource> resources;

	/**
	 * May be null - remove all statements in specified contexts
	 */
	public final List<Resource> contexts;

	/**
	 * When this field is set to true it will remove all statements from repository
	 */
	public final boolean allStatements;

	/**
	 * Each factory sets exactly one criterion and leaves the others null or false.
	 */
	public static RemoveRequest statements(List<Statement> statements) {
		assert statements != null : "Statements must be provided (cannot be null)";
		return new RemoveRequest(statements, null, null, false);
	}

	public static RemoveRequest resources(List<Resource> resources) {
		assert resources != null : "Resources must be provided (cannot be null)";
		return new RemoveRequest(null, resources, null, false);
	}

	public static RemoveRequest contexts(List<Resource> contexts) {
		assert contexts != null : "Contexts must be provided (cannot be null)";
		return new RemoveRequest(null, null, contexts, false);
	}
	
	/**
	 * This is the only way to set allStatements, and every list stays null.
	 */
	public static RemoveRequest allStatements() {
		return new RemoveRequest(null, null, null, true);
	}
	
	/**
	 * Carries no criterion, so toString reports it as an illegal state.
	 */
	public static RemoveRequest empty() {
		return new RemoveRequest(null, null, null, false);
	}

	@Override
	public String toString() {
		// Criteria are checked in this order, so if several were set only the first one is
		// described.
		if (statements != null) {
			return String.format("Remove %d statements", statements.size());
		} else if (resources != null) {
			return String.format("Remove %d resources", resources.size());
		} else if (contexts != null) {
			return String.format("Remove %d contexts", contexts.size());
		} else if (allStatements) {
			return "Remove all statements";
		} else {
			return "Request is in an illegal state";
		}
	}

}
