/*
 * Shared base for report plugins, holding the database access, node tree, domain tree, OID
 * dictionary and clock that subclasses query. Services are fetched from WebReportingAccessor when
 * an instance is built. Dates come from the given TimeSource and are formatted to the minute. It
 * also resolves OID strings to ids, counts hosts below a node and picks a display name for a host
 * row.
 */
package com.telteno.fspms.webreporting.reports;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.time.DateUtils;
import com.telteno.common.util.time.SystemTime;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.webreporting.WebReportingAccessor;
import com.telteno.fspms.webreporting.reports.alerts.TimePeriodFactory;
import com.google.common.base.Strings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.commons.collections4.BidiMap;

public class GeneratorPluginData
{
	protected final DbOperations dbOperations;
	protected final TreeRepository treeRepository;
	protected final DomainTree domainTree;
	protected final TimeSource timeSource;
	protected final BidiMap<Integer, String> oidDictionary;

	public GeneratorPluginData()
	{
		this(SystemTime.systemTime());
	}

	/**
	 * Reads all services once from WebReportingAccessor, so it must be ready before the first
	 * plugin is constructed.
	 */
	public GeneratorPluginData(TimeSource timeSource)
	{
		this.timeSource = timeSource;
		this.dbOperations = WebReportingAccessor.getDbOperations();
		this.treeRepository = WebReportingAccessor.getTreeRepository();
		this.domainTree = WebReportingAccessor.getDomainTree();
		this.oidDictionary = WebReportingAccessor.getOidRepository().getOidDictionary();
	}

	protected BidiMap<Integer, String> getOidDictionary()
	{
		return this.oidDictionary;
	}

	public String getDate(Parameters parameters)
	{
		return getCurrentTimeAsString();
	}

	public String getFormattedDatePeriodInterval(Parameters parameters)
	{
		return getFormattedDatePeriodInterval(parameters, "alltime");
	}

	/**
	 * The end is now, in milliseconds. The start comes from the period named in parameters, or
	 * defaultPeriod, in seconds relative to that end, and is scaled by 1000 before both are
	 * formatted as "start - end".
	 */
	public String getFormattedDatePeriodInterval(Parameters parameters, String defaultPeriod)
	{
		long endTime = timeSource.getTime();
		long startTime = TimePeriodFactory.getTimePeriod(parameters, defaultPeriod).getStartTimeInSecs(endTime) * 1000L;

		return this.formatDate(startTime)+" - "+this.formatDate(endTime);
	}

	protected String formatDate(long timeInMillis)
	{
		return DateUtils.yearToMinutesFormatter.format(Instant.ofEpochMilli(timeInMillis));
	}

	protected final String getCurrentTimeAsString()
	{
		return this.formatDate(this.timeSource.getTime());
	}

	/**
	 * True only when the info parameter is exactly "all"; an absent parameter reads as empty and
	 * gives false.
	 */
	protected boolean isAllInfoRequest(Parameters parameters)
	{
		return "all".equals(parameters.getParameter("info", ""));
	}

	public long getHostsCount(long nodeId)
	{
		return domainTree.getDescendantHostCount(nodeId);
	}

	protected String getNodePath(long nodeId)
	{
		return treeRepository.getNodePath(nodeId);
	}

	/**
	 * Looks up each OID string as a value in the bidirectional dictionary and returns its integer
	 * key, keeping input order; an unknown OID yields null in its place.
	 */
	protected List<Integer> getOidIds(String... oids)
	{
		return Arrays.stream(oids)
			.map(oidDictionary::getKey)
			.collect(Collectors.toList());
	}

	/**
	 * Picks the first non-empty of domain_name, wins_value, dns_value and ip_value, running the
	 * last two through getFirstItemFromSpaceSeparatedList. If all are null or empty, it returns
	 * host_identity as is.
	 */
	protected String getHostName(ResultSet rs) throws SQLException
	{
		String result;
		if (!Strings.isNullOrEmpty(result = rs.getString("domain_name")))
		{
			return result;
		}
		if (!Strings.isNullOrEmpty(result = rs.getString("wins_value")))
		{
			return result;
		}
		if (!Strings.isNullOrEmpty(result = rs.getString("dns_value")))
		{
			return StringUtils.getFirstItemFromSpaceSeparatedList(result);
		}
		if (!Strings.isNullOrEmpty(result = rs.getString("ip_value")))
		{
			return StringUtils.getFirstItemFromSpaceSeparatedList(result);
		}
		return rs.getString("host_identity");
	}
}
