/*
 * Builds an HTML link to a host from the "link" resource template, filling in the HTML-escaped
 * host id and the current page, group and report parameters.
 */
package com.telteno.fspms.webreporting.reports;

import com.telteno.common.util.ResourceUtils;
import com.google.common.html.HtmlEscapers;

import org.apache.avalon.framework.parameters.Parameters;

public class FindHostLink
{
	public static String getLink(Long hostId, Parameters parameters)
	{
		return getLink(hostId.toString(), parameters);
	}

	/**
	 * A null host id becomes an empty string, and missing parameters fall back to empty strings.
	 */
	public static String getLink(String hostId, Parameters parameters)
	{
		return ResourceUtils.getResourceString("link",
			new Object[] {
				hostId != null ? escapeHtml(hostId) : "",
				escapeHtml(parameters.getParameter("page", "")),
				escapeHtml(parameters.getParameter("group", "")),
				escapeHtml(parameters.getParameter("report", "")),
			});
	}

	private static String escapeHtml(String value)
	{
		return value == null ? null : HtmlEscapers.htmlEscaper().escape(value);
	}
}
