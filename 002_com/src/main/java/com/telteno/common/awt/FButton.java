/*
 * Plain Swing button created with its label text; it adds no behaviour.
 */
package com.telteno.common.awt;

import javax.swing.JButton;

public class FButton extends JButton {

    private static final long serialVersionUID = 2957206389473271009L;

    public FButton(String text) {
        super(text);
    }
}
