/*
 * Forwards annotation-style visit events (plain values, enum constants, nested annotations, arrays
 * and the end marker) to an optional delegate, and does nothing when no delegate is set.
 * Subclasses override the events they need and call the base method to keep passing the rest along
 * the chain.
 */
package com.telralix.nexus.api.bytecode;

public abstract class DelegatingVisitor 
{
	protected final int api;

	/**
	 * Next visitor in the chain; it may be null, and it is not final, so subclasses can replace it
	 * after construction.
	 */
	protected DelegatingVisitor delegate;

	public DelegatingVisitor(int api)
	{
		this(api, null);
	}

	public DelegatingVisitor(int api, DelegatingVisitor delegate)
	{
		// ASM API versions 7, 6, 5 and 4
		if (api != 458752 &&
            api != 393216 &&
            api != 327680 &&
            api != 262144
        ) {
			throw new IllegalArgumentException("Unsupported api " + api);
		}
		this.api = api;
		this.delegate = delegate;
	}

	public void visitValue(String name, Object value)
	{
		if (delegate != null) {
			delegate.visitValue(name, value);
		}
	}

	public void visitEnum(String name, String descriptor, String value)
	{
		if (delegate != null) {
			delegate.visitEnum(name, descriptor, value);
		}
	}

	/**
	 * Returns the delegate's visitor for the nested annotation, or null when there is no delegate,
	 * so callers must handle null by skipping the nested values.
	 */
	public DelegatingVisitor visitAnnotation(String name, String descriptor) {
		if (delegate != null) {
			return delegate.visitAnnotation(name, descriptor);
		}
		return null;
	}

	public DelegatingVisitor visitArray(String name) {
		if (delegate != null) {
			return delegate.visitArray(name);
		}
		return null;
	}

	public void visitEnd() {
		if (delegate != null) {
			delegate.visitEnd();
		}
	}
}
