/*
 * Maps a report type name to the plugin that generates it, for the alerts, status, time trend,
 * property and updater report families. Names are lower-cased first, so "AlertTable" and
 * "alerttable" resolve to the same instance. A cached plugin is returned directly; otherwise
 * createPlugin matches the name against a fixed list and stores the result. Unknown names yield
 * null and are not stored, so each lookup of one walks the whole chain again.
 */
package com.telteno.fspms.webreporting.reports;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.time.SystemTime;
import com.telteno.fspms.webreporting.reports.alerts.AlertSeveritiesPlugin;
import com.telteno.fspms.webreporting.reports.alerts.AlertTablePlugin;
import com.telteno.fspms.webreporting.reports.alerts.AlertTrendPlugin;
import com.telteno.fspms.webreporting.reports.alerts.InfectionAlertTablePlugin;
import com.telteno.fspms.webreporting.reports.alerts.InfectionAlertTrendPlugin;
import com.telteno.fspms.webreporting.reports.alerts.TopInfectedHostsPlugin;
import com.telteno.fspms.webreporting.reports.alerts.TopInfectionsPlugin;
import com.telteno.fspms.webreporting.reports.property.PropertyAttacksPlugin;
import com.telteno.fspms.webreporting.reports.property.PropertyPlugin;
import com.telteno.fspms.webreporting.reports.status.HostOSPlugin;
import com.telteno.fspms.webreporting.reports.status.HotfixDetailsPlugin;
import com.telteno.fspms.webreporting.reports.status.ProductComponentDetailsPlugin;
import com.telteno.fspms.webreporting.reports.status.ProductDetailsPlugin;
import com.telteno.fspms.webreporting.reports.status.ProductSummaryPlugin;
import com.telteno.fspms.webreporting.reports.status.RealTimeScanningPlugin;
import com.telteno.fspms.webreporting.reports.status.TopAttackPlugin;
import com.telteno.fspms.webreporting.reports.status.TopAttackedHostPlugin;
import com.telteno.fspms.webreporting.reports.status.VirusDefinitionsPlugin;
import com.telteno.fspms.webreporting.reports.status.timetrend.HostConnectionTimePlugin;
import com.telteno.fspms.webreporting.reports.status.timetrend.VirusDefinitionsUpdatingTimePlugin;
import com.telteno.fspms.webreporting.reports.updater.InstalledUpdatesPlugin;
import com.telteno.fspms.webreporting.reports.updater.MissingUpdatesPlugin;
import com.telteno.fspms.webreporting.reports.updater.TopMissingUpdatesPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GeneratorPluginFactory
{
	/**
	 * Caches one shared instance per lower-cased report type, so plugins must tolerate reuse
	 * across requests. The map is synchronized, as requests look plugins up concurrently.
	 */
	private static final Map<String, GeneratorPlugin> PLUGINS = Collections.synchronizedMap(new HashMap<String, GeneratorPlugin>());

	/**
	 * Private, as the class only offers static lookups.
	 */
	private GeneratorPluginFactory()
	{
	}

	/**
	 * Returns null for an unknown type, so callers must check the result before use.
	 */
	public static GeneratorPlugin getGeneratorPlugin(String reportType)
	{
		reportType = StringUtils.toLowerCase(reportType);

		// A hit returns the shared instance without building anything; a miss falls through to
		// createPlugin, which also stores the new plugin.
		GeneratorPlugin plugin = PLUGINS.get(reportType);
		if (plugin == null)
		{
			plugin = createPlugin(reportType);
		}
		return plugin;
	}

	/**
	 * Expects a type that is already lower-cased, since every key compared here is lower case; a
	 * mixed-case argument matches nothing.
	 */
	private static GeneratorPlugin createPlugin(String reportType)
	{
		// Stays null when no branch matches, which is the value returned for unknown types.
		GeneratorPlugin plugin = null;

		if ("alerttable".equals(reportType))
		{
			plugin = new AlertTablePlugin();
		}
		else if ("alertseverities".equals(reportType))
		{
			plugin = new AlertSeveritiesPlugin();
		}
		else if ("alertseveritytrend".equals(reportType))
		{
			plugin = new AlertTrendPlugin();
		}
		else if ("infection".equals(reportType))
		{
			plugin = new InfectionAlertTablePlugin();
		}
		else if ("infectiontrend".equals(reportType))
		{
			plugin = new InfectionAlertTrendPlugin();
		}
		else if ("topinfection".equals(reportType))
		{
			plugin = new TopInfectionsPlugin();
		}
		else if ("topinfectedhost".equals(reportType))
		{
			plugin = new TopInfectedHostsPlugin();
		}
		else if ("hostos".equals(reportType))
		{
			plugin = new HostOSPlugin();
		}
		else if ("virusdefinitions".equals(reportType))
		{
			plugin = new VirusDefinitionsPlugin();
		}
		else if ("realtimescanning".equals(reportType))
		{
			plugin = new RealTimeScanningPlugin();
		}
		else if ("topattack".equals(reportType))
		{
			plugin = new TopAttackPlugin();
		}
		else if ("topattackedhost".equals(reportType))
		{
			plugin = new TopAttackedHostPlugin();
		}
		else if ("hostconnectiontime".equals(reportType))
		{
			// The two time trend plugins are the only ones given a clock explicitly, here the
			// system clock.
			plugin = new HostConnectionTimePlugin(SystemTime.systemTime());
		}
		else if ("virusdefinitionsupdatingtime".equals(reportType))
		{
			plugin = new VirusDefinitionsUpdatingTimePlugin(SystemTime.systemTime());
		}
		else if ("productsummary".equals(reportType))
		{
			plugin = new ProductSummaryPlugin();
		}
		else if ("productdetails".equals(reportType))
		{
			plugin = new ProductDetailsPlugin();
		}
		else if ("productcomponentdetails".equals(reportType))
		{
			plugin = new ProductComponentDetailsPlugin();
		}
		else if ("hotfixdetails".equals(reportType))
		{
			plugin = new HotfixDetailsPlugin();
		}
		else if ("property".equals(reportType))
		{
			plugin = new PropertyPlugin();
		}
		else if ("propertyattacks".equals(reportType))
		{
			plugin = new PropertyAttacksPlugin();
		}
		else if ("topmissingupdates".equals(reportType))
		{
			plugin = new TopMissingUpdatesPlugin();
		}
		else if ("missingupdates".equals(reportType))
		{
			plugin = new MissingUpdatesPlugin();
		}
		else if ("installedupdates".equals(reportType))
		{
			plugin = new InstalledUpdatesPlugin();
		}

		// Only plugins that were created are cached; a null result leaves the map unchanged.
		if (plugin != null)
		{
			PLUGINS.put(reportType, plugin);
		}

		return plugin;
	}
}
