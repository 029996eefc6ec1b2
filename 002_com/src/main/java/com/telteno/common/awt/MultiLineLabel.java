package com.telteno.common.awt;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.View;

/**
 * Read-only text that wraps at word boundaries and looks like a label.
 */
public class MultiLineLabel extends JTextArea {

    private static final long serialVersionUID = -7318475290123659384L;

    private final double widthRatio;
    private final double maxHeightRatio;

    /**
     * @param widthRatio preferred width as a part of the screen width, used until the label is
     * laid out
     * @param maxHeightRatio largest preferred height as a part of the screen height
     */
    public MultiLineLabel(double widthRatio, double maxHeightRatio) {
        // Ratios are fractions, e.g. 0.3 of a 1920-pixel screen gives a starting width of 576.
        this.widthRatio = widthRatio;
        this.maxHeightRatio = maxHeightRatio;
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setBorder(null);
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Once laid out, the real width is used, so the height follows the actual wrapping.
        int width = getWidth() > 0 ? getWidth() : (int) (screen.width * widthRatio);
        View view = getUI().getRootView(this);
        // An unbounded height makes the root view wrap at width and report the height it needs.
        view.setSize(width, Integer.MAX_VALUE);
        int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
        // The height is capped. For example, 0.5 of a 1080-pixel screen allows at most 540 pixels.
        return new Dimension(width, Math.min(height, (int) (screen.height * maxHeightRatio)));
    }
}
