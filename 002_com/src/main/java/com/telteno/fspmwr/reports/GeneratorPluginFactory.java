/*
 * Maps a report name to a plugin instance without regard to case, and caches each plugin it builds
 * so that later requests for the same name reuse one shared instance. getGeneratorPlugin
 * lowercases the name and checks the shared map. On a miss it passes the lowercased name to
 * createPlugin, which matches it against a fixed set of names, constructs the matching plugin and
 * stores it under that name. Unknown names yield null and are not cached, so every such lookup
 * runs the whole match chain again. The two time-trend plugins receive the system time source when
 * they are constructed.
 */
package com.telteno.fspmwr.reports;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.time.SystemTime;
import com.telteno.fspmwr.reports.alerts.AlertSeveritiesPlugin;
import com.telteno.fspmwr.reports.alerts.AlertTablePlugin;
import com.telteno.fspmwr.reports.alerts.AlertTrendPlugin;
import com.telteno.fspmwr.reports.alerts.InfectionAlertTablePlugin;
import com.telteno.fspmwr.reports.alerts.InfectionAlertTrendPlugin;
import com.telteno.fspmwr.reports.alerts.TopInfectedHostsPlugin;
import com.telteno.fspmwr.reports.alerts.TopInfectionsPlugin;
import com.telteno.fspmwr.reports.property.PropertyAttacksPlugin;
import com.telteno.fspmwr.reports.property.PropertyPlugin;
import com.telteno.fspmwr.reports.status.HostOSPlugin;
import com.telteno.fspmwr.reports.status.HotfixDetailsPlugin;
import com.telteno.fspmwr.reports.status.ProductComponentDetailsPlugin;
import com.telteno.fspmwr.reports.status.ProductDetailsPlugin;
import com.telteno.fspmwr.reports.status.ProductSummaryPlugin;
import com.telteno.fspmwr.reports.status.RealTimeScanningPlugin;
import com.telteno.fspmwr.reports.status.TopAttackPlugin;
import com.telteno.fspmwr.reports.status.TopAttackedHostPlugin;
import com.telteno.fspmwr.reports.status.VirusDefinitionsPlugin;
import com.telteno.fspmwr.reports.status.timetrend.HostConnectionTimePlugin;
import com.telteno.fspmwr.reports.status.timetrend.VirusDefinitionsUpdatingTimePlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GeneratorPluginFactory {
    
    /**
     * Shared by every caller and filled lazily; a synchronized HashMap, so concurrent
     * first requests may each build a plugin and the last put wins.
     */
    private static final Map<String, GeneratorPlugin> PLUGINS =
            Collections.synchronizedMap(new HashMap<String, GeneratorPlugin>());
    
    private GeneratorPluginFactory() {
        // this class is used for static methods (generator plugins factory) only
    }
    
    /**
     * Returns null when no plugin matches the name, so callers must check the result. Both the
     * cache key and the match use the lowercased form, so "AlertTable" and "alerttable" reach the
     * same cached instance.
     */
    public static GeneratorPlugin getGeneratorPlugin(final String name) {
        final String lcName = StringUtils.toLowerCase(name);
        GeneratorPlugin plugin = PLUGINS.get(lcName);
        // A miss only delegates to createPlugin, which stores what it builds, so no put is needed
        // here.
        if (plugin == null) {
            plugin = createPlugin(lcName);
        }
        return plugin;
    }
    
    /**
     * Expects an already-lowercased name. All the literals are lowercase, and the three NAME
     * constants compared first ("alerttable", "alertseverities", "alertseveritytrend") are
     * lowercase as well. A name with any capital letter that bypasses getGeneratorPlugin therefore
     * matches nothing.
     */
    private static GeneratorPlugin createPlugin(final String name) {
        GeneratorPlugin plugin = null;
        
        if (AlertTablePlugin.NAME.equals(name)) {
            plugin = new AlertTablePlugin();
        } else if (AlertSeveritiesPlugin.NAME.equals(name)) {
            plugin = new AlertSeveritiesPlugin();
        } else if (AlertTrendPlugin.NAME.equals(name)) {
            plugin = new AlertTrendPlugin();
        } else if ("infection".equals(name)) {
            plugin = new InfectionAlertTablePlugin();
        } else if ("infectiontrend".equals(name)) {
            plugin = new InfectionAlertTrendPlugin();
        } else if ("topinfection".equals(name)) {
            plugin = new TopInfectionsPlugin();
        } else if ("topinfectedhost".equals(name)) {
            plugin = new TopInfectedHostsPlugin();
        } else if ("hostos".equals(name)) {
            plugin = new HostOSPlugin();
        } else if ("virusdefinitions".equals(name)) {
            plugin = new VirusDefinitionsPlugin();
        } else if ("realtimescanning".equals(name)) {
            plugin = new RealTimeScanningPlugin();
        } else if ("topattack".equals(name)) {
            plugin = new TopAttackPlugin();
        } else if ("topattackedhost".equals(name)) {
            plugin = new TopAttackedHostPlugin();
        } else if ("hostconnectiontime".equals(name)) {
            // Each time-trend plugin is built once with SystemTime.systemTime() as its clock, and
            // that cached instance then serves every later report.
            plugin = new HostConnectionTimePlugin(SystemTime.systemTime());
        } else if ("virusdefinitionsupdatingtime".equals(name)) {
            plugin = new VirusDefinitionsUpdatingTimePlugin(SystemTime.systemTime());
        } else if ("productsummary".equals(name)) {
            plugin = new ProductSummaryPlugin();
        } else if ("productdetails".equals(name)) {
            plugin = new ProductDetailsPlugin();
        } else if ("productcomponentdetails".equals(name)) {
            plugin = new ProductComponentDetailsPlugin();
        } else if ("hotfixdetails".equals(name)) {
            plugin = new HotfixDetailsPlugin();
        } else if ("property".equals(name)) {
            plugin = new PropertyPlugin();
        } else if ("propertyattacks".equals(name)) {
            plugin = new PropertyAttacksPlugin();
        }
        
        // Only matched plugins are stored, so the map never holds a null value and a null from get
        // just means the plugin has not been built yet.
        if (plugin != null) {
            PLUGINS.put(name, plugin);
        }
        return plugin;
    }
    
}
