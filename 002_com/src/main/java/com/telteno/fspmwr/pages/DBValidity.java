package com.telteno.fspmwr.pages;

import org.apache.excalibur.source.SourceValidity;

/**
 * SourceValidity implementation for database sources. The time stamp value is always 0, so two
 * DBValidity instances are always considered equal.
 */
public class DBValidity implements SourceValidity {

    /**
     * Always 0, so any two DBValidity objects compare as VALID and a cached result is never
     * invalidated by another DBValidity.
     */
    protected final long timeStamp;

    public DBValidity() {
        this.timeStamp = 0;
    }

    public int isValid() {
        // UNKNOWN makes the cache ask for a fresh validity and compare it with
        // isValid(SourceValidity).
        return SourceValidity.UNKNOWN;
    }

    public int isValid(SourceValidity newValidity) {
        if (newValidity instanceof DBValidity) {
            return this.timeStamp == ((DBValidity)newValidity).timeStamp ? SourceValidity.VALID : SourceValidity.INVALID;
        }

        return SourceValidity.INVALID;
    }

    public String toString() {
        return "DBValidity: " + timeStamp;
    }
}
