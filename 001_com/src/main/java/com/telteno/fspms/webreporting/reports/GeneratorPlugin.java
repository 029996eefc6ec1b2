/*
 * Minimal contract every report plugin meets: a name, a localized title and a date string.
 */
package com.telteno.fspms.webreporting.reports;

import java.util.Locale;

import org.apache.avalon.framework.parameters.Parameters;

public interface GeneratorPlugin
{
	String getName();
	String getTitle(Parameters parameters, String defaultTotal, Locale locale);

	String getDate(Parameters parameters);
}
