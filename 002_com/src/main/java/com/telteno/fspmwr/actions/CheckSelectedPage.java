/*
 * Cocoon action that works out the current page, group and report selections for each request and
 * records them in the HTTP session. The page is resolved first because group and report are stored
 * per page, under session keys built from the page value. For each value a non-empty sitemap
 * parameter wins over the stored session value. The shared session attributes "page", "group" and
 * "report" always reflect the latest choice, and the action returns null, handing no values back
 * to the sitemap.
 */
package com.telteno.fspmwr.actions;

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

    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String src, Parameters parameters) throws Exception {
        // Passing true creates a session if none exists, so the later setAttribute and
        // removeAttribute calls always have a session to write to.
        Session session = ObjectModelHelper.getRequest(objectModel).getSession(true);

        // Order matters: the page must be known before the group and report steps, which use it to
        // build their per-page keys.
        String page = updatePageSelection(session, parameters);
        updateGroupSelection(session, parameters, page);
        updateReportSelection(session, parameters, page);

        return null;
    }

    /**
     * Get current page selection from parameters or session and store it to the session.
     */
    private String updatePageSelection(Session session, Parameters parameters) {
        String value = parameters.getParameter("page", null);
        // An empty parameter counts as absent, so a request with "page=" keeps the page stored in
        // the session.
        if (StringUtils.isNullOrEmpty(value)) {
            value = (String) session.getAttribute("page");
        }
        if (value == null) {
            value = "1"; // Default page selection.
        }
        session.setAttribute("page", value);
        return value;
    }

    /**
     * Get the group selection for the current page from parameters or session and store it to the session.
     */
    private void updateGroupSelection(Session session, Parameters parameters, String currentPage) {
        String group = parameters.getParameter("group", null);
        // For page "2" this yields the key
        // "com.telteno.fspmwr.actions.CheckSelectedPage.page2group", so each page remembers its
        // own group.
        String currentPageGroup = new MessageFormat("com.telteno.fspmwr.actions.CheckSelectedPage.page{0}group").format(new Object[]{currentPage});
        if (StringUtils.isNullOrEmpty(group)) {
            group = (String) session.getAttribute(currentPageGroup);
        }

        // With no group for this page, the shared "group" attribute is removed so a group chosen
        // on another page does not carry over.
        if (group != null) {
            session.setAttribute(currentPageGroup, group);
            session.setAttribute("group", group);
        } else {
            session.removeAttribute("group");
        }

    }

    /**
     * Get the report selection for the current page from parameters or session and store it to the session.
     */
    private void updateReportSelection(Session session, Parameters parameters, String currentPage) {
        String report = parameters.getParameter("report", null);
        // Same per-page scheme as for groups; page "2" gives the key ending "page2report".
        String currentPageReport = new MessageFormat("com.telteno.fspmwr.actions.CheckSelectedPage.page{0}report").format(new Object[]{currentPage});
        if (StringUtils.isNullOrEmpty(report)) {
            report = (String) session.getAttribute(currentPageReport);
        }

        if (report != null) {
            session.setAttribute(currentPageReport, report);
            session.setAttribute("report", report);
        } else {
            session.removeAttribute("report");
        }

    }

}
