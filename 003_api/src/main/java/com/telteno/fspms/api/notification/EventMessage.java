/*
 * Immutable notification message mapped to and from JSON, carrying an event type plus an optional
 * data string and client id. Jackson builds it through the annotated constructor, and null fields
 * are left out when it is serialized.
 */
package com.telteno.fspms.api.notification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class EventMessage {

	private final EventType eventType;
	private final String data;
	private final String clientId;

	@JsonCreator
	public EventMessage(@JsonProperty("eventType") EventType eventType, @JsonProperty("data") String data, @JsonProperty("clientId") String clientId) {
		// The event type is mandatory, so a null eventType, including one missing from incoming
		// JSON, fails construction with NullPointerException. Data and clientId may be null.
		this.eventType = Objects.requireNonNull(eventType);
		this.data = data;
		this.clientId = clientId;
	}

	public EventType getEventType() {
		return eventType;
	}

	public String getData() {
		return data;
	}

	public String getClientId() {
		return clientId;
	}
}
