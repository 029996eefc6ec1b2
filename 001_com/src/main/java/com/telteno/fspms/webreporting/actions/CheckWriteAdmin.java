/*
 * Guards a sitemap path so only users with ROLE_ADMIN get through. Anyone else gets a
 * ResourceNotFoundException, so the resource is reported as not found rather than forbidden.
 */
package com.telteno.fspms.webreporting.actions;

import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.ResourceNotFoundException;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class CheckWriteAdmin extends AbstractAction implements ThreadSafe {

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String src, Parameters parameters)
            throws Exception {

        Request request = ObjectModelHelper.getRequest(objectModel);

        if (!request.isUserInRole("ROLE_ADMIN")) {
            throw new ResourceNotFoundException("Access denied for current user!");
        }

        // Only admins reach this point, and no values are passed to the sitemap.
        return null;
    }
}
