/*
 * Serializable, immutable description of an operation, holding a numeric id, a required type OID,
 * an optional result OID, a start time and its parameters kept as a JSON string.
 * getParametersAsString returns that string unchanged. getParameters parses it on every call into
 * a string-to-string map.
 */
package com.telteno.fspms.api.operations;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.json.util.JsonUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public final class Operation implements Serializable {

	private static final long serialVersionUID = -2038278505631310192L;

	private final long id;
	private final String typeOid;
	private final String resultOid;
	private final String parameters;
	private final long startTime;

	public Operation(long id, String typeOid, String parameters, String resultOid) {
		// When no start time is given, it defaults to -1.
		this(id, typeOid, parameters, resultOid, -1);
	}

	public Operation(long id, String typeOid, String parameters, String resultOid, long startTime) {
		// Only typeOid is checked; parameters and resultOid may be null.
		Objects.requireNonNull(typeOid);
		this.id = id;
		this.typeOid = typeOid;
		this.parameters = parameters;
		this.resultOid = resultOid;
		this.startTime = startTime;
	}

	public long getId() {
		return id;
	}

	public String getTypeOid() {
		return typeOid;
	}

	public String getParametersAsString() {
		return parameters;
	}

	public Map<String, String> getParameters() {
		// When there are no parameters, the method returns null rather than an empty map.
		if(parameters == null) {
			return null;
		} else {
			try {
				return JsonUtils.fromJsonToMapOfStrings(parameters);
			} catch (JsonParseException | JsonMappingException e) {
				// Malformed parameter JSON surfaces as an unchecked RuntimeException that wraps
				// the parse or mapping error.
				throw new RuntimeException(e);
			}
		}
	}

	public String getResultOid() {
		return resultOid;
	}

	public long getStartTime() {
		return startTime;
	}
}
