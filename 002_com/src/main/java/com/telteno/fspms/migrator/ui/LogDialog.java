/*
 * Read-only text dialog: a non-editable text area in a scroll pane fills the single grid cell, the
 * dialog is sized relative to the screen, and setText replaces the whole shown content.
 */
package com.telteno.fspms.migrator.ui;

import com.telteno.common.awt.FDialog;
import com.telteno.common.awt.FGridBagConstraints;
import com.telteno.common.awt.FGridBagLayout;
import com.telteno.common.awt.FScrollPane;
import com.telteno.common.awt.FTextArea2;
import com.telteno.common.style.Style;

import java.awt.Component;
import java.awt.Dimension;

public class LogDialog extends FDialog {
    private final FTextArea2 textArea;

    public LogDialog(Component parent, String title) {
        super("logDialog", parent, title);
        setIconImages(Style.COMPANY_ICONS);

        textArea = new FTextArea2("");
        textArea.setEditable(false);

        FScrollPane scrollPane = new FScrollPane(textArea);

        // Add components to dialog
        setLayout(new FGridBagLayout());
        add(scrollPane, FGridBagLayout.getSharedConstraints(0, 0, 1, 1, 1.0, 1.0, FGridBagConstraints.Anchor.GB_NORTHWEST,
                FGridBagConstraints.Fill.GB_BOTH, 5, 5, 20, 5));

        Dimension screenSize = getToolkit().getScreenSize();
        // Width is half the screen capped at 800, and height is three quarters of that; a
        // 1920-wide screen gives 800 by 600, a 1280-wide one 640 by 480.
        final int width  = Math.min(screenSize.width / 2, 800);
        final int height = width * 3 / 4;
        setSize(width, height);

        validate();
    }

    public void setText(String text){
        textArea.setText(text);
    }
}
