/*
 * Stores the authenticated user's full name in the session under "userName", but only when an
 * authenticated user exists. It returns a map whose "isWriteAdmin" entry is a Boolean taken from
 * the request's ROLE_ADMIN check, which sitemap statements nested in this action can use.
 */
package com.telteno.fspms.webreporting.actions;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.auth.AuthUtils;

import java.util.Map;
import java.util.Optional;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;

public class AddUserInfo extends AbstractAction implements ThreadSafe {

    @Override
    public Map act(Redirector redirector, SourceResolver sourceResolver, Map objectModel, String src, Parameters parameters) {

        Optional<User> user = AuthUtils.getAuthenticatedUser();
        Request request = ObjectModelHelper.getRequest(objectModel);

        // Anonymous requests leave the session untouched, and no session is created for them.
        if (user.isPresent()) {
            Session session = request.getSession(true);
            session.setAttribute("userName", user.get().getFullUsername());
        }

        return FCollections.asMap(new Map.Entry[] { FCollections.entry("isWriteAdmin", request.isUserInRole("ROLE_ADMIN")) });
    }
}
