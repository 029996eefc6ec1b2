/*
 * Swing label created with its text; it adds no behaviour of its own.
 */
package com.telteno.common.awt;

import javax.swing.JLabel;

public class FLabel extends JLabel {

    private static final long serialVersionUID = 8265026592958826353L;

    public FLabel(String text) {
        super(text);
    }
}
