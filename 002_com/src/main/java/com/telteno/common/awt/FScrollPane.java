/*
 * Scroll pane created around one view component; it adds no behaviour of its own.
 */
package com.telteno.common.awt;

import java.awt.Component;

import javax.swing.JScrollPane;

public class FScrollPane extends JScrollPane {

    private static final long serialVersionUID = 7640862837007547736L;

    public FScrollPane(Component view) {
        super(view);
    }
}
