/*
 * Cache validity under which any two DBValidity objects match: timeStamp is always 0, so comparing
 * two instances gives VALID and comparing with any other validity gives INVALID.
 */
package com.telteno.fspms.webreporting.pages;

import org.apache.excalibur.source.SourceValidity;

public class DBValidity implements SourceValidity {

    protected final long timeStamp;

    {
        timeStamp = 0L;
    }

    @Override
    public int isValid() {
        // UNKNOWN tells the cache to decide by comparing against a fresh validity through
        // isValid(SourceValidity).
        return SourceValidity.UNKNOWN;
    }

    @Override
    public int isValid(SourceValidity validity) {
        if (validity instanceof DBValidity) {
            return timeStamp == ((DBValidity) validity).timeStamp ? SourceValidity.VALID : SourceValidity.INVALID;
        }

        return SourceValidity.INVALID;
    }

    @Override
    public String toString() {
        return "DBValidity: " + timeStamp;
    }
}
