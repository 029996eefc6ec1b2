package com.telteno.fspm.policy.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Indentation of nested policy file lines: a tab per nesting level, or none.
 */
public enum Indentation {
    TABS {
        @Override
        void write(OutputStream out, int nestingLevel) throws IOException {
            for (int i = 0; i < nestingLevel; i++) {
                out.write('\t');
            }
        }
    },
    OFF;

    /**
     * OFF keeps this empty body, so brace lines start at column zero; a level of zero or less also
     * writes nothing for TABS.
     */
    void write(OutputStream out, int nestingLevel) throws IOException {
    }
}
