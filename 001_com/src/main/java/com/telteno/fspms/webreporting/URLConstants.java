/*
 * Collects the request parameter names, fixed parameter values, defaults and session attribute
 * keys shared by the web reporting code, plus static helpers that test whether a parameter exists
 * and can be read as a given type. Each of the four public isParameter* methods passes a type code
 * to isParameter, which calls the matching Avalon Parameters getter and reports whether it threw.
 * The class is abstract and has only static members, so it is used as a holder and not
 * instantiated.
 */
package com.telteno.fspms.webreporting;

import org.apache.avalon.framework.parameters.ParameterException;
import org.apache.avalon.framework.parameters.Parameters;

/**
 *
 * Holds all the URL parameter names.
 *
 */
public abstract class URLConstants {

    public static final String URL = "url";

    public static final String URL_PARAMETER_REQUEST = "request";

    public static final String URL_PARAMETER_ID = "id";
    public static final String URL_ADD_SCHEDULED_REPORT_CONFIGURATION = "add-scheduled-report";

    public static final String REPORT_NAME_PARAMETER = "report-name";
    public static final String REPORT_TYPE_PARAMETER = "report-type";

    public static final String URL_PARAMETER_FIND = "find";

    public static final String URL_PARAMETER_COLLAPSE = "collapse";

    public static final String URL_PARAMETER_COLLAPSEALL = "collapseall";

    public static final String URL_PARAMETER_SORT = "sort";

    public static final String URL_PARAMETER_LIMIT = "limit";

    public static final String URL_PARAMETER_START = "start";

    public static final String URL_PARAMETER_WIDTH = "width";

    public static final String URL_PARAMETER_HEIGHT = "height";

    public static final String URL_PARAMETER_TREND = "trend";

    public static final String URL_PARAMETER_INFO = "info";

    public static final String URL_PARAMETER_COLUMNS = "columns";

    public static final String URL_PARAMETER_ERROR = "error";

    public static final String URL_PARAMETER_PAGE = "page";

    public static final String URL_PARAMETER_GROUP = "group";

    public static final String URL_PARAMETER_REPORT = "report";

    public static final String URL_PARAMETER_INIT = "init";
    
    public static final String URL_PARAMETER_SEVERITY = "severity";

    public static final String TABLE_REPORT_TYPE = "table";
    public static final String PIE_REPORT_TYPE = "pie";
    public static final String LINE_REPORT_TYPE = "line";
    public static final String BAR_REPORT_TYPE = "bar";
    public static final String PERCENT_BAR_REPORT_TYPE = "percent-bar";
     
    public static final String URL_PARAMETER_VALUE_TEXT = "text";

    public static final String URL_PARAMETER_VALUE_PAGE_DEFAULT = "page";

    public static final String URL_PARAMETER_VALUE_REQUEST = "/page.html";

    public static final String DAY_PERIOD = "day";

    public static final String WEEK_PERIOD = "week";

    public static final String MONTH_PERIOD = "month";

    public static final String HALFYEAR_PERIOD = "halfyear";

    public static final String ALL_TIME_PERIOD = "alltime";

    public static final String ALL_INFO = "all";
    
    public static final String SEVERITY_CRITICAL = "critical";
    public static final String SEVERITY_IMPORTANT = "important";

    /**
     * The three id defaults here are 0, unlike URL_PARAMETER_ID_DEFAULT below, which is 1.
     */
    public static final long URL_PARAMETER_ROOTCOMMDIRID_DEFAULT = 0;

    public static final long URL_PARAMETER_ROOTID_DEFAULT = 0;

    public static final long URL_PARAMETER_COMMDIRID_DEFAULT = 0;

    public static final long URL_PARAMETER_ID_DEFAULT = 1;

    /**
     * The page default is the string "1", unlike the numeric defaults around it, so it compares
     * with raw parameter text and not with parsed numbers.
     */
    public static final String URL_PARAMETER_PAGE_DEFAULT = "1";

    public static final int URL_PARAMETER_SORT_DEFAULT = 1;

    /**
     * Integer.MAX_VALUE acts as a "no sorting" marker and cannot clash with the default sort value
     * of 1.
     */
    public static final int URL_PARAMETER_SORT_NO_SORTING = Integer.MAX_VALUE;

    /**
     * Type codes picked up by the switch in isParameter; each must stay distinct, or two helpers
     * would run the same getter.
     */
    protected static final int URL_PARAMETER_TYPE_INT = 1;

    protected static final int URL_PARAMETER_TYPE_LONG = 2;

    protected static final int URL_PARAMETER_TYPE_BOOLEAN = 3;

    protected static final int URL_PARAMETER_TYPE_STRING = 4;

    public static final String SESSION_DOMAIN_TREE_SELECTED = "com.telteno.fspms.webreporting.pages.DomainTreeGenerator.selected";

    public static final String SESSION_DOMAIN_TREE_COLLAPSED = "com.telteno.fspms.webreporting.pages.DomainTreeGenerator.collapsedMap";

    public static final String SESSION_CHECK_RUNTIME_INFO_INITIALIZED = "com.telteno.fspmwr.servlet.engine.acting.CheckRuntimeInfoAction.initialized";

    public static final String SESSION_CHECK_RUNTIME_INFO_CONNECTED = "com.telteno.fspmwr.servlet.engine.acting.CheckRuntimeInfoAction.connected";

    /**
     * These two keys contain a {0} marker, so a value has to be formatted into them before they
     * name a session attribute.
     */
    public static final String SESSION_CHECK_SELECTED_PAGE_GROUP = "com.telteno.fspms.webreporting.actions.CheckSelectedPage.page{0}group";

    public static final String SESSION_CHECK_SELECTED_PAGE_REPORT = "com.telteno.fspms.webreporting.actions.CheckSelectedPage.page{0}report";

    /*
     * Utility methods to check existence of a parameter with specified value type
     */

    public static boolean isParameterInteger(Parameters params, String param) {
        return isParameter(params, param, URL_PARAMETER_TYPE_INT);
    }

    public static boolean isParameterLong(Parameters params, String param) {
        return isParameter(params, param, URL_PARAMETER_TYPE_LONG);
    }

    public static boolean isParameterBoolean(Parameters params, String param) {
        return isParameter(params, param, URL_PARAMETER_TYPE_BOOLEAN);
    }

    public static boolean isParameterString(Parameters params, String param) {
        return isParameter(params, param, URL_PARAMETER_TYPE_STRING);
    }

    /**
     * Returns true unless the chosen getter throws ParameterException. The value read is thrown
     * away, so callers must read the parameter again to use it. Only ParameterException is caught,
     * so a runtime exception, for example from a null params, propagates. A type code outside the
     * four constants matches no case, runs no getter and yields true.
     */
    protected static boolean isParameter(Parameters params, String param, int type) {
        boolean available = true;

        try {
            switch (type) {
                case URL_PARAMETER_TYPE_INT:
                    params.getParameterAsInteger(param);
                    break;

                case URL_PARAMETER_TYPE_LONG:
                    params.getParameterAsLong(param);
                    break;

                case URL_PARAMETER_TYPE_BOOLEAN:
                    params.getParameterAsBoolean(param);
                    break;

                case URL_PARAMETER_TYPE_STRING:
                    // For the string type only the presence of the name is tested, since any text
                    // is a valid string.
                    params.getParameter(param);
                    break;
            }
        } catch (ParameterException e) {
            available = false;
        }

        return available;
    }
}
