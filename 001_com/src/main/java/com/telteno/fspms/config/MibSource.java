/*
 * Maps each choice, PM, PSB or ALL, to a fixed Resources constant, which getMibs returns.
 */
package com.telteno.fspms.config;

import com.telteno.psp.common.mibs.Resources;

public enum MibSource {
    PM(Resources.MIBS_PM), PSB(Resources.MIBS_PSB), ALL(Resources.MIBS_ALL);

    private final Resources mibs;

    MibSource(Resources mibs) {
        this.mibs = mibs;
    }

    public Resources getMibs() {
        return mibs;
    }
}
