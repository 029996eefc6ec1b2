/*
 * Text field sized by a column count, with no behaviour of its own.
 */
package com.telteno.common.awt;

import javax.swing.JTextField;

public class FTextField extends JTextField {

    private static final long serialVersionUID = -5300212435813606346L;

    public FTextField(int columns) {
        super(columns);
    }
}
