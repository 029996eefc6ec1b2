package com.telteno.common.awt;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Modal dialog owned by the window of the parent component and shown centred over it.
 */
public class FDialog extends JDialog {

    private static final long serialVersionUID = 6404437007311327216L;

    private final Component parent;

    public FDialog(String name, Component parent, String title) {
        super(getWindow(parent), title, ModalityType.APPLICATION_MODAL);
        this.parent = parent;
        setName(name);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    static Window getWindow(Component component) {
        return component == null || component instanceof Window
                ? (Window) component : SwingUtilities.getWindowAncestor(component);
    }

    /**
     * Both show() and setVisible(true) end here, so the dialog is placed after its size is set.
     */
    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public void show() {
        setLocationRelativeTo(parent);
        super.show();
    }
}
