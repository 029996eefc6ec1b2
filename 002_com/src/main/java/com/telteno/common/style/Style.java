package com.telteno.common.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Fonts and icons of the company look. Icons are read from the "icons" resource folder next to
 * this class; an icon missing there is drawn as a plain 16 pixel symbol, so callers always get
 * one.
 */
public final class Style {

    /**
     * Resource path relative to the package of this class.
     */
    private static final String ICONS_FOLDER = "icons/";
    private static final int ICON_SIZE = 16;

    /** Window icons in the sizes found among the resources, smallest first. */
    public static final List<Image> COMPANY_ICONS = loadImages("company-16.png", "company-32.png", "company-48.png");

    /**
     * Shared icons by file name. computeIfAbsent loads each name at most once, even with
     * concurrent callers. Drawn fallback icons are cached the same way.
     */
    private static final Map<String, ImageIcon> ICONS = new ConcurrentHashMap<>();

    private Style() {
    }

    public static Font getDefaultFontSpec() {
        return new Font(Font.DIALOG, Font.PLAIN, 12);
    }

    /**
     * Returns a button icon such as "status-ok", "status-warning" or "status-error"; the name is
     * without the ".png" extension.
     */
    public static Icon getCommonButtonIcon(String name) {
        return getCommonIcon(name + ".png", false);
    }

    /**
     * Returns the icon with the given file name, e.g. "revolver-16.gif".
     *
     * @param newInstance true for an icon of its own, e.g. an animated one that gets its own
     * image observer; false for the shared cached instance
     */
    public static ImageIcon getCommonIcon(String fileName, boolean newInstance) {
        // A new instance bypasses the cache and is never stored in it. A shared icon is the same
        // object for every caller.
        return newInstance ? loadIcon(fileName) : ICONS.computeIfAbsent(fileName, Style::loadIcon);
    }

    private static ImageIcon loadIcon(String fileName) {
        URL resource = Style.class.getResource(ICONS_FOLDER + fileName);
        return resource != null ? new ImageIcon(resource) : new ImageIcon(drawIcon(fileName));
    }

    /**
     * Draws a filled circle: green for "ok", orange for "warning", red for "error" and a grey ring
     * for anything else, such as the progress icon.
     */
    private static Image drawIcon(String fileName) {
        // ARGB keeps the pixels outside the drawn shape transparent.
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Matched by substring of the file name, so "status-ok.png" takes this branch. The checks
        // run in this order, so a name containing both "ok" and "error" is drawn green.
        if (fileName.contains("ok")) {
            g.setColor(new Color(0x2e, 0xa0, 0x43));
            // A 14 pixel circle starting at (1,1). Its antialiased edge stays inside the 16 pixel
            // image.
            g.fillOval(1, 1, ICON_SIZE - 2, ICON_SIZE - 2);
        } else if (fileName.contains("warning")) {
            g.setColor(new Color(0xf0, 0x9a, 0x00));
            g.fillOval(1, 1, ICON_SIZE - 2, ICON_SIZE - 2);
        } else if (fileName.contains("error")) {
            g.setColor(new Color(0xd0, 0x21, 0x21));
            g.fillOval(1, 1, ICON_SIZE - 2, ICON_SIZE - 2);
        } else {
            g.setColor(Color.GRAY);
            g.setStroke(new BasicStroke(2f));
            // The 2 pixel stroke is centred on the path. A 12 pixel ring from (2,2) therefore
            // stays within the image.
            g.drawOval(2, 2, ICON_SIZE - 4, ICON_SIZE - 4);
        }
        // Releases the graphics context. The drawn image remains valid.
        g.dispose();
        return image;
    }

    private static List<Image> loadImages(String... fileNames) {
        List<Image> images = new ArrayList<>();
        for (String fileName : fileNames) {
            URL resource = Style.class.getResource(ICONS_FOLDER + fileName);
            // Sizes without a resource are skipped, so the list can be shorter or even empty.
            if (resource != null) {
                images.add(new ImageIcon(resource).getImage());
            }
        }
        // Unmodifiable because the list is a public shared constant.
        return Collections.unmodifiableList(images);
    }
}
