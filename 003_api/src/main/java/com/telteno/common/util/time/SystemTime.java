package com.telteno.common.util.time;

/**
 * The system clock.
 */
public final class SystemTime implements TimeSource {

    private static final SystemTime INSTANCE = new SystemTime();

    private SystemTime() {
    }

    public static SystemTime systemTime() {
        return INSTANCE;
    }

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
