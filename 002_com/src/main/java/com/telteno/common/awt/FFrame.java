package com.telteno.common.awt;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Frame whose window close button can be switched off. Closing disposes the frame and, for frames
 * created with exitOnClose, ends the application.
 */
public class FFrame extends JFrame {

    private static final long serialVersionUID = -1741953012463325434L;

    private final boolean exitOnClose;
    private boolean closable = true;

    public FFrame(String title, boolean exitOnClose) {
        super(title);
        this.exitOnClose = exitOnClose;
        // The window listener decides instead of Swing, so setClosable(false) can swallow the
        // close button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (closable) {
                    closeRequested();
                }
            }
        });
    }

    /**
     * With false the window close button does nothing.
     */
    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    /**
     * Called when the user closes the window while it is closable.
     */
    protected void closeRequested() {
        close();
    }

    protected void close() {
        // The frame is disposed before exiting, so with exitOnClose nothing after close() runs.
        dispose();
        if (exitOnClose) {
            System.exit(0);
        }
    }
}
