/*
 * Reports the processor architecture, on Windows from environment variables and on Linux from
 * uname -m.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;

import java.io.IOException;

import org.apache.commons.exec.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlatformArchitectureValue extends SubprocessOutputValue {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    public PlatformArchitectureValue(Executor executor) {
        super(executor);
    }

    @Override
    protected String getWindowsValue() {
        // amd64 is tested first across both variables, so a 32-bit process on 64-bit Windows,
        // where PROCESSOR_ARCHITEW6432 holds AMD64, still reports amd64; any other architecture
        // yields null.
        if (isArch("amd64")) {
            return "amd64";
        } else if (isArch("x86")) {
            return "x86";
        } else {
            return null;
        }
    }

    private boolean isArch(String arch) {
        return StringUtils.equalIgnoreCase(System.getenv("PROCESSOR_ARCHITECTURE"), arch) ||
            StringUtils.equalIgnoreCase(System.getenv("PROCESSOR_ARCHITEW6432"), arch);
    }

    @Override
    protected String getLinuxValue() {
        try {
            // A failure is logged and yields null, which SubprocessOutputValue does not cache, so
            // the command runs again on the next getValue call.
            String arch = getCommandOutput("uname -m");
            return arch.trim();
        } catch (IOException e) {
            logger.error("Cannot get platform architecture", e);
            return null;
        }
    }
}
