/*
 * Lifecycle states of an operation, each with a numeric id used for lookup and a resource key
 * string.
 */
package com.telteno.fspms.api.operations;

public enum OperationStatus {
	NEW(0, "new"),
	SENT(1, "sent"),
	ACKED(2, "acked");

	private final int id;
	private final String resourceKey;

	public static OperationStatus resolveOperationStatusById(int id) {
		for(OperationStatus value: values()) {
			if(value.id == id) {
				return value;
			}
		}
		// The lookup is a linear search over values(). An id outside 0 to 2, such as 3, throws
		// instead of returning null.
		throw new IllegalArgumentException("Unknown operation status ID: " + id);
	}

	OperationStatus(int id, String resourceKey) {
		this.id = id;
		this.resourceKey = resourceKey;
	}

	public int getId() {
		return id;
	}

	public String getResourceKey() {
		return resourceKey;
	}
}
