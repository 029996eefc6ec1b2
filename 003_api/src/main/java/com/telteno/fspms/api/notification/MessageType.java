/*
 * Pairs an event type with two functions that turn a payload into a string and back, so the sender
 * and receiver of one kind of message share the same codec. The second constructor builds that
 * codec from JsonUtils and a concrete class. MessageTypes uses that constructor for each of its
 * shared message types.
 */
package com.telteno.fspms.api.notification;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.json.util.JsonUtils;

import java.util.function.Function;

public class MessageType<T> {

	private final EventType eventType;
	private final Function<T, String> serializer;
	private final Function<String, T> deserializer;

	public MessageType(EventType eventType, Function<T, String> serializer, Function<String, T> deserializer) {
		this.eventType = eventType;
		this.serializer = serializer;
		this.deserializer = deserializer;
	}

	@SuppressWarnings("unchecked")
	public MessageType(EventType eventType, final Class<? extends T> implClass) {
		// The parsed object is cast to T without a check, so implClass may be a subtype of T. For
		// example, DbUpdateImpl is used for DbUpdate.
		this(eventType, JsonUtils::toJson, (String json) -> {
			try {
				return (T)JsonUtils.fromJson(json, implClass);
			} catch (JsonParseException | JsonMappingException e) {
				// Parse and mapping failures are rethrown as RuntimeException because a Function
				// cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		});
	}

	public EventType getEventType() {
		return eventType;
	}

	public String serialize(T object) {
		return serializer.apply(object);
	}

	public T deserialize(String jsonString) {
		return deserializer.apply(jsonString);
	}

	@Override
	public String toString() {
		return eventType.toString();
	}
}
