/*
 * Text area created with its initial text; it adds no behaviour.
 */
package com.telteno.common.awt;

import javax.swing.JTextArea;

public class FTextArea2 extends JTextArea {

    private static final long serialVersionUID = -2200785963151917542L;

    public FTextArea2(String text) {
        super(text);
    }
}
