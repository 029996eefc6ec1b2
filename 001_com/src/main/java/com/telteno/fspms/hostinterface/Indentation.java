/*
 * Writes the indentation for a nesting level into a DataBuffer: TABS writes one tab per level, and
 * OFF writes nothing.
 */
package com.telteno.fspms.hostinterface;

import org.springframework.core.io.buffer.DataBuffer;

public enum Indentation {
    TABS {
        @Override
        void write(DataBuffer output, int nestingLevel) {
            // A level of 3 writes three tabs. A level of zero or less writes none.
            for(int i = nestingLevel; --i >= 0;) {
                output.write((byte) '\t');
            }
        }
    },OFF;

    void write(DataBuffer output, int nestingLevel) {}
}
