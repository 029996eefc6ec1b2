package com.telteno.common.awt;

/**
 * The "Browse..." button placed next to a path field.
 */
public class BrowseButton extends FButton {

    private static final long serialVersionUID = -4741328035478427186L;

    public BrowseButton() {
        super("Browse...");
        setMnemonic('r');
    }
}
