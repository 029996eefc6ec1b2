package com.telteno.common.awt;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Switches to the look and feel of the operating system; the default one stays when that
     * fails.
     */
    public static void initSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignore) {
            // Keep the current look and feel.
        }
    }

    /**
     * Replaces every font in the defaults by one of the given family and size, keeping each
     * font's style (bold, italic).
     */
    public static void updateFonts(Font font, UIDefaults defaults) {
        // The keys are copied first, so the loop does not enumerate the table it writes to.
        List<Object> keys = new ArrayList<>(Collections.list(defaults.keys()));
        for (Object key : keys) {
            Object value = defaults.get(key);
            if (value instanceof Font) {
                // FontUIResource, unlike a plain Font, is still treated as a look-and-feel default
                // by components.
                defaults.put(key, new FontUIResource(font.getFamily(), ((Font) value).getStyle(), font.getSize()));
            }
        }
    }
}
