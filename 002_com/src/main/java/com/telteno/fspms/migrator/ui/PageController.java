/*
 * Answers which wizard navigation buttons are currently enabled.
 */
package com.telteno.fspms.migrator.ui;

public interface PageController {
    boolean isCancelEnabled();
    boolean isBackEnabled();
    boolean isNextEnabled();
    boolean isFinishEnabled();
}
