package com.telteno.common.awt;

/**
 * Texts shared by dialogs and wizards.
 */
public final class CommonStrings {

    public static final String CLOSE = "Close";
    public static final char CLOSE_MNEMONIC = 'C';

    private CommonStrings() {
    }
}
