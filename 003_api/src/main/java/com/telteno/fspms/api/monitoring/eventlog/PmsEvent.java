/*
 * Represents one logged event as a type, a timestamp and an optional map of string attributes. It
 * can be read from JSON through the Jackson creator constructor or assembled through the nested
 * Builder. The fields are final, but the attributes map is stored and returned exactly as passed
 * in, so whether it can change depends on whoever supplied it. Equality and hashing use all three
 * fields.
 */
package com.telteno.fspms.api.monitoring.eventlog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.ObjectUtils;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PmsEvent implements Serializable {

  private final PmsEventType eventType;
  private final long timestamp;
  /**
   * This field may be null. Both the two-argument constructor and a Builder that never receives
   * withAttribute leave it null.
   */
  private final Map<String, String> attributes;

  /**
   * Jackson requires eventType and timestamp in the JSON. Attributes may be absent, which leaves
   * the field null.
   */
  @JsonCreator
  public PmsEvent(@JsonProperty(value = "eventType", required = true) PmsEventType eventType,
                  @JsonProperty(value = "timestamp", required = true) long timestamp,
                  @JsonProperty(value = "attributes") Map<String, String> attributes) {
    this.eventType = eventType;
    this.timestamp = timestamp;
    this.attributes = attributes;
  }

  public PmsEvent(PmsEventType eventType, long timestamp) {
    this(eventType, timestamp, null);
  }

  public PmsEventType getEventType() {
    return eventType;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  @NotNull
  public String getMandatoryAttribute(String name) {
    // If the name is missing or mapped to null, this throws NullPointerException with the
    // "mandatory" message. If the whole map is null, the get call throws first, without that
    // message.
    String value = attributes.get(name);
    return Objects.requireNonNull(value, () -> "Attribute " + name + " is mandatory but not found");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because getClass is compared, an instance of a subclass never equals a plain PmsEvent.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PmsEvent pmsEvent = (PmsEvent) o;
    return timestamp == pmsEvent.timestamp &&
        eventType == pmsEvent.eventType &&
        Objects.equals(attributes, pmsEvent.attributes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(eventType, timestamp, attributes);
  }

  @Override
  public String toString() {
    return ObjectUtils.reflectionToString(this);
  }

  public static PmsEvent.Builder builder() {
    return new PmsEvent.Builder();
  }

  /**
   * Builds a single-entry immutable map. For example, ("count", 5) gives {count=5}.
   */
  public static Map<String, String> getAttributes(String name, long value) {
    return ImmutableMap.of(name, String.valueOf(value));
  }

  public static class Builder {

    private PmsEventType eventType;
    private long timestamp;
    private Map<String, String> attributes;

    private Builder() {
    }

    public Builder withEventType(PmsEventType eventType) {
      this.eventType = eventType;
      return this;
    }

    public Builder withTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    /**
     * The map is created on the first attribute. Adding a name a second time overwrites its
     * earlier value.
     */
    public Builder withAttribute(String name, String value) {
      if (attributes == null) {
        attributes = new HashMap<>();
      }
      attributes.put(name, value);
      return this;
    }

    /**
     * The builder's own map is handed to the event, so a withAttribute call after build also
     * changes the built event. An unset type stays null and an unset timestamp stays 0.
     */
    public PmsEvent build() {
      return new PmsEvent(eventType, timestamp, attributes);
    }
  }
}
