/*
 * Adds a "fspms.logs" entry to the context that Cocoon's log target factory receives, so log
 * target settings can point at one log directory. The system property is used when set, otherwise
 * a "logs" folder under the working directory.
 */
package com.telteno.fspms.webreporting;

import com.telteno.common.lang.StringUtils;

import java.io.File;

import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.cocoon.util.log.CocoonTargetFactory;

/**
 * We add the log directory to the context, so we can override the target if we want.
 *
 */
public class FspmwrTargetFactory extends CocoonTargetFactory {

    public static final String FSPMS_LOGS = "fspms.logs";

    public void contextualize(Context context) throws ContextException {
        // The incoming context becomes the parent, so its entries stay readable and only the new
        // key is added on top.
        DefaultContext newContext = new DefaultContext(context);

        String fspmsLogs = System.getProperty(FSPMS_LOGS);

        if (StringUtils.isBlank(fspmsLogs)) {
            // When isBlank accepts the property, a working directory of /opt/app gives
            // /opt/app/logs.
            fspmsLogs = new File(new File(System.getProperty("user.dir")), "logs").getAbsolutePath();
        }

        newContext.put(FSPMS_LOGS, fspmsLogs);

        super.contextualize(newContext);
    }
}
