package com.telteno.fspmwr;

import com.telteno.common.lang.StringUtils;

import java.io.File;

import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.cocoon.util.log.CocoonTargetFactory;

/**
 * Log target factory that puts the "fspms.logs" directory into the context, falling back to the
 * "logs" directory under the working directory when the system property is not set.
 */
public class FspmwrTargetFactory extends CocoonTargetFactory {
    public static final String FSPMS_LOGS = "fspms.logs";

    @Override
    public void contextualize( Context context ) throws ContextException {
        // Wraps the given context so that the added key does not alter the parent.
        DefaultContext newContext = new DefaultContext(context);

        String fspmsLogs = System.getProperty(FSPMS_LOGS);
        // An empty property counts as unset and also falls back to the default.
        if( StringUtils.isNullOrEmpty(fspmsLogs) ) {
            // The default is the "logs" folder under the process working directory, made absolute
            // so it does not depend on later directory changes.
            fspmsLogs = new File(new File(System.getProperty("user.dir")), "logs").getAbsolutePath();
        }

        newContext.put(FSPMS_LOGS, fspmsLogs);

        // The parent gets the extended context, so log target configs can refer to fspms.logs.
        super.contextualize(newContext);
    }
}
