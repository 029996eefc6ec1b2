/*
 * Holds parameter names, default values, report type and period strings, and session attribute
 * keys for the web reporting pages. It also has helpers that test whether an Avalon Parameters
 * object holds a value readable as a given type. Each isParameterX method passes a type code to
 * isParameter, which calls the matching Parameters getter and answers false if that getter throws
 * ParameterException.
 */
package com.telteno.fspmwr;

import org.apache.avalon.framework.parameters.ParameterException;
import org.apache.avalon.framework.parameters.Parameters;

/**
 * Web Reporting URL constants.
 */
public class URLConstants {
    // url parameter
    public static final String URL = "url";

    // item id
    public static final long URL_PARAMETER_ROOTCOMMDIRID_DEFAULT = 0;
    public static final long URL_PARAMETER_ROOTID_DEFAULT = 0;
    public static final long URL_PARAMETER_COMMDIRID_DEFAULT = 0;

    // url request parameter
    public static final String URL_PARAMETER_REQUEST = "request";
    public static final String URL_PARAMETER_ID = "id";
    /**
     * Unlike the zero defaults of the root and directory ids above, the plain id parameter
     * defaults to 1.
     */
    public static final long URL_PARAMETER_ID_DEFAULT = 1;
    public static final String REPORT_NAME_PARAMETER = "report-name";
    public static final String REPORT_TYPE_PARAMETER = "report-type";

    // url find string
    public static final String URL_PARAMETER_FIND = "find";

    // url collapse parameter
    public static final String URL_PARAMETER_COLLAPSE = "collapse";
    public static final String URL_PARAMETER_COLLAPSEALL = "collapseall";

    // url sort parameter
    public static final String URL_PARAMETER_SORT = "sort";
    public static final int URL_PARAMETER_SORT_DEFAULT = 1;
    /**
     * Set to Integer.MAX_VALUE so the no-sorting value can never equal the default sort value 1 or
     * any small sort index.
     */
    public static final int URL_PARAMETER_SORT_NO_SORTING = Integer.MAX_VALUE;

    // url find parameter
    public static final String URL_PARAMETER_LIMIT = "limit";
    public static final String URL_PARAMETER_START = "start";

    // url graph parameter
    public static final String URL_PARAMETER_WIDTH = "width";
    public static final String URL_PARAMETER_HEIGHT = "height";

    // url report parameter
    public static final String URL_PARAMETER_TREND = "trend";
    public static final String URL_PARAMETER_INFO = "info";
    public static final String URL_PARAMETER_COLUMNS = "columns";
    public static final String URL_PARAMETER_ERROR = "error";

    // url page parameter
    public static final String URL_PARAMETER_PAGE = "page";
    public static final String URL_PARAMETER_GROUP = "group";
    public static final String URL_PARAMETER_REPORT = "report";
    public static final String URL_PARAMETER_INIT = "init";

    // url report rendering parameter
    public static final String TABLE_REPORT_TYPE = "table";
    public static final String PIE_REPORT_TYPE = "pie";
    public static final String LINE_REPORT_TYPE = "line";
    public static final String BAR_REPORT_TYPE = "bar";
    public static final String URL_PARAMETER_VALUE_TEXT = "text";
    public static final String URL_PARAMETER_VALUE_PAGE_DEFAULT = "page";
    public static final String URL_PARAMETER_VALUE_REQUEST = "/page.html";

    // report period
    public static final String DAY_PERIOD = "day";
    public static final String WEEK_PERIOD = "week";
    public static final String MONTH_PERIOD = "month";
    public static final String HALFYEAR_PERIOD = "halfyear";
    public static final String ALL_TIME_PERIOD = "alltime";

    public static final String ALL_INFO = "all";

    // default value
    public static final String URL_PARAMETER_PAGE_DEFAULT = "1";

    // url parameter type
    protected static final int URL_PARAMETER_TYPE_INT = 1;
    /**
     * These codes are distinct values that isParameter switches on; they are protected because
     * only the helper methods below need them.
     */
    protected static final int URL_PARAMETER_TYPE_LONG = 2;
    protected static final int URL_PARAMETER_TYPE_BOOLEAN = 3;
    protected static final int URL_PARAMETER_TYPE_STRING = 4;

    // session attribute key
    public static final String SESSION_DOMAIN_TREE_SELECTED =
            "com.telteno.fspmwr.pages.DomainTreeGenerator.selected";
    public static final String SESSION_DOMAIN_TREE_COLLAPSED =
            "com.telteno.fspmwr.pages.DomainTreeGenerator.collapsedMap";
    public static final String SESSION_CHECK_RUNTIME_INFO_INITIALIZED =
            "com.telteno.fspmwr.servlet.engine.acting.CheckRuntimeInfoAction.initialized";
    public static final String SESSION_CHECK_RUNTIME_INFO_CONNECTED =
            "com.telteno.fspmwr.servlet.engine.acting.CheckRuntimeInfoAction.connected";
    /**
     * The {0} placeholder must be filled in with a value before the string is used as a session
     * key; the REPORT key below follows the same pattern.
     */
    public static final String SESSION_CHECK_SELECTED_PAGE_GROUP =
            "com.telteno.fspmwr.actions.CheckSelectedPage.page{0}group";
    public static final String SESSION_CHECK_SELECTED_PAGE_REPORT =
            "com.telteno.fspmwr.actions.CheckSelectedPage.page{0}report";

    /**
     * True only when the parameter is present and its value parses as an int.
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

    /**
     * Passes for any parameter that is present, whatever its text, because getParameter does no
     * conversion.
     */
    public static boolean isParameterString(Parameters params, String param) {
        return isParameter(params, param, URL_PARAMETER_TYPE_STRING);
    }

    /**
     * Reads the parameter with the getter for the given type only to see whether it throws, and
     * discards the value. For example, a parameter with value "abc" makes the integer check throw
     * ParameterException and return false, while the string check returns true; a missing
     * parameter fails every check.
     */
    protected static boolean isParameter(Parameters params, String param, int type) {
        // Starts true and becomes false only in the catch block, so the getter's success alone
        // decides the result.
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
                    params.getParameter(param);
                    break;
                default:
                    // A code outside the four reads nothing, so no exception can occur and the
                    // result stays true.
                    break;
            }
        } catch (ParameterException e) {
            available = false;
        }

        return available;
    }
}
