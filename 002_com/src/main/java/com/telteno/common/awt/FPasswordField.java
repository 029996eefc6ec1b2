/*
 * Password field sized by a column count; it adds no behaviour to JPasswordField.
 */
package com.telteno.common.awt;

import javax.swing.JPasswordField;

public class FPasswordField extends JPasswordField {

    private static final long serialVersionUID = 4530979331744911409L;

    public FPasswordField(int columns) {
        super(columns);
    }
}
