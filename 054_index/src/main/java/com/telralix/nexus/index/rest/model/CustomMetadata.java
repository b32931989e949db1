package com.telralix.nexus.index.rest.model;

/**
 * One custom metadata entry: a key in a namespace and its value; read-only entries came from the
 * repository and are not taken back from users.
 */
public class CustomMetadata {

	public CustomMetadata() {
		this(null, null, null, false);
	}

	private CustomMetadata(String namespace, String key, String value, boolean readOnly) {
		super();
		this.namespace = namespace;
		this.key = key;
		this.value = value;
		this.readOnly = readOnly;
	}

	public final String namespace;

	public final String key;

	public final String value;

	public final boolean readOnly;

	public static CustomMetadata customMetadata(String namespace, String key, String value) {
		return new CustomMetadata(namespace, key, value, false);
	}

	public static CustomMetadata readOnlyCustomMetadata(String namespace, String key, String value) {
		return new CustomMetadata(namespace, key, value, true);
	}

	@Override
	public String toString() {
		return String.format("%s%s=%s%s", namespace == null ? "" : namespace, key, value, readOnly ? " (read only)" : "");
	}
}
