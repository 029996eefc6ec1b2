/*
 * Static helpers that look up UI strings and palette colors through ResourceUtils. Palette indices
 * wrap over eight entries named color-palette-1 to color-palette-8. The darker and brighter
 * variants decode a palette entry with java.awt.Color, shift it, and re-encode it as #rrggbb.
 */
package com.telteno.fspmwr.ui;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class UIResources {

    private static final DateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm");

    protected static final int COLORS_COUNT = 8;

    public static String get(String key) {
        return ResourceUtils.getResourceString(key);
    }

    public static String get(String key, String param) {
        return ResourceUtils.getResourceString(key, new Object[]{param});
    }
    public static String getColor(int idx) {
        // Indices start at 1 and wrap, e.g. idx 9 gives (8 % 8) + 1 = 1 and idx 8 gives 8.
        return ResourceUtils.getResourceString("color-palette-" + (((idx - 1) % COLORS_COUNT) + 1));
    }

    public static String getBarColor(int idx, int max) {
        // With max of 1 or less, one default color is used whatever idx is.
        if (max > 1) {
            return ResourceUtils.getResourceString("color-palette-" + (((idx - 1) % COLORS_COUNT) + 1));
        }
        return ResourceUtils.getResourceString("defaultBarColor");
    }
    
    public static String getDarkColor(int idx) {
        // The palette entry must be a number Color.decode accepts, such as a #-prefixed hex value,
        // or a NumberFormatException is thrown.
        Color color = Color.decode(UIResources.getColor(idx)).darker();
        String r = Integer.toHexString(color.getRed());
        String g = Integer.toHexString(color.getGreen());
        String b = Integer.toHexString(color.getBlue());
        // Each component is padded to two hex digits, e.g. red 10 becomes "0a", so the result is
        // always seven characters.
        return new StringBuilder(7)
            .append('#')
            .append(r.length() < 2 ? "0" : "").append(r)
            .append(g.length() < 2 ? "0" : "").append(g)
            .append(b.length() < 2 ? "0" : "").append(b)
            .toString();
    }
    
    public static String getBrightColor(int idx) {
        Color color = Color.decode(UIResources.getColor(idx)).brighter();
        String r = Integer.toHexString(color.getRed());
        String g = Integer.toHexString(color.getGreen());
        String b = Integer.toHexString(color.getBlue());
        return new StringBuilder(7)
            .append('#')
            .append(r.length() < 2 ? "0" : "").append(r)
            .append(g.length() < 2 ? "0" : "").append(g)
            .append(b.length() < 2 ? "0" : "").append(b)
            .toString();
    }
    /**
     * Returns the current date and time.
     * @return the current date and time as String
     */
    public static String getDate() {
        // SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date());
        }
    }

    /**
     * Returns a copyright notice String.
     * @return the copyright notice
     */
    public static String getCopyright() {
        return get("copyright", FscVersion.versionOf(ClassUtils.thisClass()).toString());
    }

    /**
     * Prevents instantiation of this static-only class.
     */
    private UIResources() {
    }

}
