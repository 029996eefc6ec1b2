/*
 * Creates the log file's missing parent directories before starting the inherited NCSA request
 * log.
 */
package com.telteno.fspms.jetty;

import java.io.File;

import org.eclipse.jetty.server.NCSARequestLog;

public class FspmsRequestLog
extends NCSARequestLog
{
    @Override
    protected void doStart()
    throws Exception
    {
        // ensure logs dir creation
        final File logsDir = new File(getFilename()).getParentFile();
        // A bare file name has no parent directory.
        if(logsDir != null && !logsDir.exists())
        {
            logsDir.mkdirs();
        }
        super.doStart();
    }
}
