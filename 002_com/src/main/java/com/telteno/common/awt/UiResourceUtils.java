package com.telteno.common.awt;

import com.telteno.common.util.ResourceUtils;

import java.awt.Component;

/**
 * Builds components from the resource strings of the calling class.
 */
public final class UiResourceUtils {

    /**
     * RETAIN_CLASS_REFERENCE is needed, or getCallerClass throws UnsupportedOperationException.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private UiResourceUtils() {
    }

    /**
     * Returns a label showing the caller's resource string for key and naming component as the
     * component it labels.
     */
    public static FLabel createLabelFromResources(Component component, String key) {
        // The caller class is the direct caller; calling through a helper in another class looks
        // up that helper's resources.
        FLabel label = new FLabel(ResourceUtils.getResourceString(STACK_WALKER.getCallerClass(), key));
        label.setLabelFor(component);
        return label;
    }

    /**
     * Returns the first character of the caller's resource string for key, e.g. 'S' for "S".
     */
    public static char getMnemonicFromResources(String key) {
        String mnemonic = ResourceUtils.getResourceString(STACK_WALKER.getCallerClass(), key);
        // An empty string gives '\0', which sets no mnemonic.
        return mnemonic.isEmpty() ? '\0' : mnemonic.charAt(0);
    }
}
