package com.telteno.fspms.aua;

import com.telteno.common.util.Platform;
import com.telteno.fspms.api.aua.AuaApi;
import com.telteno.fspms.api.aua.AuaException;
import com.telteno.fspms.api.aua.DbUpdate;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PreDestroy;

public class AuaApiImpl implements AuaApi {

    /**
     * Value of the pause {@code FSAUA} initialization after failure
     */
    public static final long PAUSE_DURATION = 60000L; // pause for 1 minute

    private static final boolean obtainConfig = true;

    private long auaHandle = 0;
    private long pauseStartTime = 0;

    /**
     * Windows needs two libraries loaded in this order; other platforms load one shared object.
     * Loading fails with an unchecked error if a file is absent.
     */
    public AuaApiImpl(File libraryPath) {
        // native libraries are loaded from the given directory by absolute path
        if (Platform.currentPlatform().isWindows()) {
            System.load(new File(libraryPath, "fsaua_api_dll.dll").getAbsolutePath());
            System.load(new File(libraryPath, "fspms-auaapi.dll").getAbsolutePath());
        } else {
            System.load(new File(libraryPath, "fspms-auaapi.so").getAbsolutePath());
        }
    }

    @Override
    public List<DbUpdate> getUpdates() throws AuaException {
        return getUpdatesInternal(obtainConfig);
    }

    @PreDestroy
    public void dispose() {
        freeAuaHandle();
    }

    /**
     * Check if the {@code FSAUA} API failed at the initialization step
     *
     * @return boolean value, {@code false} if pause is finished
     */
    private boolean isPaused() {
        // Zero marks "no pause", so a start time taken at exactly epoch zero would read as
        // unpaused.
        return pauseStartTime != 0;
    }

    /**
     * Check if the pause in {@code FSAUA} API initialization has expired
     *
     * @return boolean value, {@code true} if pause expired, otherwise {@code false}
     */
    private boolean isPauseFinished() {
        if (!isPaused()) {
            return true;
        }

        long currentTime = System.currentTimeMillis();

        // A clock that moved backwards before the start time also ends the pause, so a changed
        // system clock cannot block initialization for longer than intended.
        return (currentTime < pauseStartTime) || (currentTime >= (pauseStartTime + PAUSE_DURATION));
    }

    /**
     * Disable pause in {@code FSAUA} API initialization
     */
    private void stopPause() {
        pauseStartTime = 0;
    }

    /**
     * Enable pause in {@code FSAUA} API initialization and start count the pause value
     */
    private void startPause() {
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Holds the monitor so that the handle and pause state are read and changed by one caller at a
     * time. An existing handle is tried once; on failure it is freed and the call below
     * re-initializes, so a stale handle costs at most one retry.
     */
    private synchronized List<DbUpdate> getUpdatesInternal(boolean obtainConfig) throws AuaException {
        if (auaHandle != 0) {
            try {
                return Arrays.asList(getAvailableUpdates(getAuaHandle(), obtainConfig));
            } catch (AuaException ex) {
                // we are here if error got after getAuaHandle()
                freeAuaHandle();
            }
        }

        // Reached with no handle or after freeing a failed one; getAuaHandle may throw
        // FSAUA_NOT_AVAILABLE while the pause runs, and errors from this second attempt propagate
        // with the new handle kept.
        return Arrays.asList(getAvailableUpdates(getAuaHandle(), obtainConfig));
    }

    private synchronized long getAuaHandle() throws AuaException {
        if (auaHandle==0) {
            if (!isPauseFinished()) {
                throw new AuaException(AuaException.AuaErrorCode.FSAUA_NOT_AVAILABLE);
            }
            stopPause();
            try {
                // On success the pause stays cleared; only the two availability error codes below
                // start a new one, other errors let the next call retry at once.
                auaHandle = initialize("fspms-auaapi", "1.0", "fspms-auaapi", "1.0");
            } catch (AuaException ex) {
                AuaException.AuaErrorCode errCode = ex.getErrorCode();
                if (errCode == AuaException.AuaErrorCode.FSAUA_NOT_AVAILABLE ||
                   errCode == AuaException.AuaErrorCode.FSAUA_NOT_INITIALIZED){
                    startPause();
                }
                throw ex;
            }
        }
        return auaHandle;
    }

    /**
     * Clears the handle even if uninitialize throws, so the next call always re-initializes
     * instead of reusing a released handle.
     */
    private synchronized void freeAuaHandle() {
        try {
            uninitialize(auaHandle);
        } finally {
            auaHandle = 0;
        }
    }

    private native long initialize(String jobName, String jobVersion, String appName, String appVersion)
            throws AuaException;

    private native DbUpdate[] getAvailableUpdates(long handle, boolean obtainConfig) throws AuaException;

    private native void uninitialize(long handle);

}
