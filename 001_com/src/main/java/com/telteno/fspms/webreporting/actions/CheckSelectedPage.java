/*
 * Keeps the user's page, group and report selection in the session across requests. Request
 * parameters win over stored values, and a blank parameter falls back to what the session holds.
 * The page is resolved first because group and report are remembered per page under page-specific
 * session keys. The current choice is also copied to the plain "group" and "report" attributes.
 */
package com.telteno.fspms.webreporting.actions;

import com.telteno.common.lang.StringUtils;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;

public class CheckSelectedPage extends AbstractAction implements ThreadSafe {

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String src, Parameters parameters) {
        Session session = ObjectModelHelper.getRequest(objectModel).getSession(true);

        // The page has to be settled before the other two updates, because their session keys are
        // built from it.
        String selectedpage = updatePageSelection(session, parameters);
        updateGroupSelection(session, parameters, selectedpage);
        updateReportSelection(session, parameters, selectedpage);

        // Returning null hands no values to the sitemap; all results go to the session.
        return null;
    }

    /*
     * Update page selection if overridden in parameters, if not, load defaults
     */
    private String updatePageSelection(Session session, Parameters parameters) {
        // A blank or missing parameter falls back to the stored page, and with no stored page the
        // default is "1". The result is always written back so later requests reuse it.
        String value = parameters.getParameter("page", null);

        if (StringUtils.isBlank(value)) {
            value = (String) session.getAttribute("page");
        }
        if (value == null) {
            value = "1";    // page 1 is the default
        }

        session.setAttribute("page", value);
        return value;
    }

    /*
     * Update group selection for the current page. If group selection is overridden
     * in request parameters set it. Otherwise load group selection from the session
     * indexed by page, if any.
     */
    private void updateGroupSelection(Session session, Parameters parameters, String currentPage) {
        String group = parameters.getParameter("group", null);
        // For page "2" the key becomes
        // "com.telteno.fspms.webreporting.actions.CheckSelectedPage.page2group", so each page
        // keeps its own group.
        String currentPageGroup = new MessageFormat("com.telteno.fspms.webreporting.actions.CheckSelectedPage.page{0}group")
                .format(new Object[] { currentPage });

        if (StringUtils.isBlank(group)) {
            group = (String) session.getAttribute(currentPageGroup);
        }

        // When neither the request nor this page's stored value gives a group, the shared "group"
        // attribute is removed so another page's group does not carry over.
        if (group != null) {
            session.setAttribute(currentPageGroup, group);
            session.setAttribute("group", group);
        } else {
            session.removeAttribute("group");
        }
    }

    /*
     * Update report selection, similar to what updateGroupSelection does
     */
    private void updateReportSelection(Session session, Parameters parameters, String currentPage) {
        String report = parameters.getParameter("report", null);
        // This follows the same per-page pattern as the group, with keys ending in "report".
        String currentPageReport = new MessageFormat("com.telteno.fspms.webreporting.actions.CheckSelectedPage.page{0}report")
                .format(new Object[] { currentPage });

        if (StringUtils.isBlank(report)) {
            report = (String) session.getAttribute(currentPageReport);
        }

        // A missing report clears the shared "report" attribute, just as for the group.
        if (report != null) {
            session.setAttribute(currentPageReport, report);
            session.setAttribute("report", report);
        } else {
            session.removeAttribute("report");
        }
    }

}
