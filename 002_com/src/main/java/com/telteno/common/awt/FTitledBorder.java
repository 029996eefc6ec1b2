/*
 * Paints a rounded line around a component and, when a title is given, writes the title over the
 * top edge at a fixed indent. The line is moved down by half the font ascent so that the title
 * sits across it. The top inset grows by one font line height to leave room for the title, and the
 * other insets are passed on unchanged.
 */
package com.telteno.common.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Border line around a group of components with an optional title at its top left.
 */
public class FTitledBorder extends AbstractBorder {

    private static final long serialVersionUID = -6694707961312617014L;

    public enum Renderers {
        /**
         * Corners are drawn with an arc width and height of 12 pixels.
         */
        ROUND_CORNERED_RENDERER(12);

        private final int arc;

        Renderers(int arc) {
            this.arc = arc;
        }
    }

    private static final int TITLE_INDENT = 10;

    private final String title;
    private final Insets insets;
    private final Renderers renderer;

    /**
     * @param title the title, or null for none
     * @param insets space between the line and the content
     */
    public FTitledBorder(String title, Insets insets, Renderers renderer) {
        this.title = title;
        this.insets = insets;
        this.renderer = renderer;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            FontMetrics metrics = c.getFontMetrics(c.getFont());
            // With an ascent of 12, the line starts 6 pixels below y, through the middle of the
            // title text.
            int lineY = title == null ? y : y + metrics.getAscent() / 2;
            Color color = UIManager.getColor("Separator.foreground");
            g2.setColor(color != null ? color : Color.GRAY);
            // The height shrinks by the same offset, so the bottom of the line stays at y + height
            // - 1.
            g2.drawRoundRect(x, lineY, width - 1, height - 1 - (lineY - y), renderer.arc, renderer.arc);
            if (title != null) {
                int titleWidth = metrics.stringWidth(title);
                g2.setColor(c.getBackground());
                // Covers the line under the title with the component background, 2 pixels wider
                // than the text on each side.
                g2.fillRect(x + TITLE_INDENT - 2, y, titleWidth + 4, metrics.getHeight());
                g2.setColor(c.getForeground());
                g2.drawString(title, x + TITLE_INDENT, y + metrics.getAscent());
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets result) {
        int titleHeight = title == null ? 0 : c.getFontMetrics(c.getFont()).getHeight();
        result.set(insets.top + titleHeight, insets.left, insets.bottom, insets.right);
        return result;
    }
}
