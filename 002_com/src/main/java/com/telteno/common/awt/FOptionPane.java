package com.telteno.common.awt;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message boxes with a fixed parent and title.
 */
public class FOptionPane {

    private final Component parent;
    private final String title;

    /**
     * @param parent the component the boxes are centred over, or null for the screen
     */
    public FOptionPane(Component parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    public void showErrorMessage(String message) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Asks a question and tells whether the user answered Yes (or OK).
     *
     * @param optionType buttons to show, a JOptionPane option type such as YES_NO_CANCEL_OPTION
     * @param messageType icon to show, a JOptionPane message type such as WARNING_MESSAGE
     */
    public boolean userConfirmed(String message, int optionType, int messageType) {
        // YES_OPTION and OK_OPTION are the same value. Closing the box, No and Cancel all give
        // false.
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType) == JOptionPane.YES_OPTION;
    }
}
