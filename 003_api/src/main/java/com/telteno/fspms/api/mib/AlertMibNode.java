/*
 * Alert MIB node carrying a message template, with static helpers that fill numbered placeholders
 * such as %1 from a parameter array and turn %% into a literal percent sign.
 */
package com.telteno.fspms.api.mib;

import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;

public final class AlertMibNode extends MibNode {

    private final String message;

    AlertMibNode(String oid, String name, String message) {
        super(oid, name);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Varargs form with no default, so any placeholder index outside 1..params.length throws.
     */
    public static String parametrizeMessage(String message, String... params) throws IllegalArgumentException {
        return parametrizeMessage(message, params, null);
    }

    /**
     * Scans left to right, so "Disk %1 at %2%%" with {"C","90"} yields "Disk C at 90%". Inserted
     * values are skipped, not rescanned.
     */
    public static String parametrizeMessage(String message, String[] params, String defaultParamValue) throws IllegalArgumentException {
        try {
            final int paramNum = params.length;
            int i = message.indexOf('%');
            while (i != -1) {
                // A lone % as the last character has nothing after it and is rejected.
                if (i >= message.length() - 1) {
                    throw new IllegalArgumentException("Invalid parameter definition in message: " + message);
                }
                if (message.charAt(i + 1) == '%') {
                    message = message.substring(0, i) + '%' + message.substring(i + 2);
                } else if (Character.isDigit(message.charAt(i + 1))) {
                    int j = i + 2;
                    while ((j < message.length()) && Character.isDigit(message.charAt(j))) {
                        ++j;
                    }
                    int paramInd = IntegerUtils.parseInt(message.substring(i + 1, j));
                    String param;
                    // Indexes are 1-based. An index of 0 or any index above params.length falls
                    // back to the default value, or throws when the default is null.
                    if ((paramInd > paramNum) || (paramInd < 1)) {
                        if (defaultParamValue == null) {
                            throw new IllegalArgumentException("Invalid number of message parameters: " + paramNum);
                        }
                        param = defaultParamValue;
                    } else {
                        param = params[paramInd - 1];
                        if (param == null) {
                            param = defaultParamValue;
                        }
                    }

                    message = message.substring(0, i) + param + message.substring(j);
                    // continue searching right after the inserted value
                    i += param.length() - 1;
                } else {
                    throw new IllegalArgumentException("Invalid parameter definition in message: " + message);
                }
                // Resumes after the replacement or the collapsed %, so an escaped % is never read
                // as a new placeholder.
                i = message.indexOf('%', i + 1);
            }
            return message;
        } catch (FNumberFormatException ex) {
            throw new IllegalArgumentException("Invalid parameter definition in message: " + message, ex);
        }
    }
}
