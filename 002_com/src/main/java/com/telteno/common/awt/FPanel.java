/*
 * Swing panel built either with the JPanel default flow layout or with a given layout manager.
 */
package com.telteno.common.awt;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class FPanel extends JPanel {

    private static final long serialVersionUID = -3290542306153785931L;

    public FPanel() {
    }

    public FPanel(LayoutManager layout) {
        super(layout);
    }
}
