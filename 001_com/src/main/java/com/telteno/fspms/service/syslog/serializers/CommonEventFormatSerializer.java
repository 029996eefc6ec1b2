/*
 * Serializes an event as a CEF line. A pipe-separated header holds the format tag, vendor,
 * product, version, event type, description and severity, followed by a space-separated extension
 * of key/value attributes. Known infection properties are mapped onto fixed CEF keys, and all
 * other custom properties are copied under their own names.
 */
package com.telteno.fspms.service.syslog.serializers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public final class CommonEventFormatSerializer extends AbstractEventFormatSerializer {
	private static final String FORMAT_AND_VERSION;
	private static final List<String> infectionCustomProperties;

	static {
		FORMAT_AND_VERSION = "CEF:0";
		infectionCustomProperties = Arrays.asList("infectedObject", "malwareName", "action");
	}

	@Override
	@NotNull
	protected String serialize(
			@NotNull String vendor,
			@NotNull String product,
			@NotNull String version,
			@NotNull String eventType,
			long timestamp,
			@NotNull String eventMessage,
			@NotNull String eventDescription,
			int severity,
			@NotNull String hostName,
			@NotNull String userName,
			@NotNull Map<String, String> customProperties) {
		// With vendor V, product P, version 1.0, type T, description D and severity 5 the header
		// is "CEF:0|V|P|1.0|T|D|5".
		String header = String.format("%s|%s|%s|%s|%s|%s|%d",
				FORMAT_AND_VERSION,
				AbstractEventFormatSerializerKt.escapeFieldValue(vendor),
				AbstractEventFormatSerializerKt.escapeFieldValue(product),
				AbstractEventFormatSerializerKt.escapeFieldValue(version),
				eventType,
				AbstractEventFormatSerializerKt.escapeFieldValue(eventDescription),
				severity);
		String extension = composeExtension(eventMessage, hostName, userName, customProperties);
		return String.format("%s|%s", header, extension);
	}

	private String composeExtension(String message, String hostName, String userName, Map<String, String> customProperties) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("msg", message);
		attributes.put("shost", hostName);
		// A blank user name leaves suser out entirely.
		if (!StringUtils.isBlank(userName)) attributes.put("suser", userName);
		// For example, infectedObject "a.exe" becomes cs1=a.exe together with cs1Label=Infected
		// object.
		if (customProperties.containsKey("infectedObject")) {
			attributes.put("cs1", customProperties.get("infectedObject"));
			attributes.put("cs1Label", "Infected object");
		}
		if (customProperties.containsKey("malwareName")) {
			attributes.put("cs2", customProperties.get("malwareName"));
			attributes.put("cs2Label", "Malware");
		}
		if (customProperties.containsKey("action"))
			attributes.put("act", customProperties.get("action"));
		// Other custom properties are added last, so a custom key such as "msg" or "shost"
		// replaces the value set above; the HashMap imposes no ordering of its own.
		customProperties.entrySet().stream()
				.filter(entry -> !infectionCustomProperties.contains(entry.getKey()))
				.forEach(entry -> attributes.put(entry.getKey(), entry.getValue()));
		return composeExtensionString(attributes, " ");
	}
}
