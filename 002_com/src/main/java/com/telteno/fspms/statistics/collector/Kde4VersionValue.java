/*
 * Reuses the KDE version lookup unchanged, but runs kded4 instead of kded.
 */
package com.telteno.fspms.statistics.collector;

import org.apache.commons.exec.Executor;

public final class Kde4VersionValue extends KdeVersionValue {

    public Kde4VersionValue(Executor executor) {
        super(executor);
    }

    @Override
    protected String getExecutableName() {
        return "kded4";
    }

}
