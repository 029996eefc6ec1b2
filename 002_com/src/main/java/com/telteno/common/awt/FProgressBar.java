/*
 * Swing progress bar with the JProgressBar defaults and no added behaviour.
 */
package com.telteno.common.awt;

import javax.swing.JProgressBar;

public class FProgressBar extends JProgressBar {

    private static final long serialVersionUID = -6003470151917452815L;
}
