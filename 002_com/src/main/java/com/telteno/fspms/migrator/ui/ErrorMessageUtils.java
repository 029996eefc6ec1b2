/*
 * Shows error dialogs titled with the "title" resource string, either with a ready message or with
 * one built from a format and its arguments.
 */
package com.telteno.fspms.migrator.ui;

import com.telteno.common.awt.FOptionPane;
import com.telteno.common.text.MessageFormatUtils;
import com.telteno.common.util.ResourceUtils;

import java.awt.Component;

final class ErrorMessageUtils {
    public static void showErrorMessage(Component parent, String message) {
        new FOptionPane(parent, ResourceUtils.getResourceString("title"))
                .showErrorMessage(message);
    }

    /**
     * Formats first, then delegates, so both overloads share one title and dialog setup.
     */
    public static void showErrorMessage(Component parent, String messageFormat, Object ... args) {
        showErrorMessage(parent, MessageFormatUtils.formatPreservingQuotes(messageFormat, args));
    }
}
