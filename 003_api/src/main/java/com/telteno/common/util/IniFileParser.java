/*
 * Reads the whole stream into one byte array and splits it into lines at LF. Each line is handed
 * to parseLine, which sorts it into a section, an entry or a comment and reports it to the builder
 * as offsets into that shared array. A builder must therefore copy or decode each range before the
 * array is gone.
 */
package com.telteno.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte-level parser of INI files: "[section]" lines, "key=value" lines and comment lines starting
 * with ';' or '#'. Lines end with LF or CRLF; a UTF-8 byte order mark at the start is skipped. The
 * bytes are not decoded, so the builder decides about the encoding.
 */
public class IniFileParser {

    public void load(InputStream in, IniFileBuilder builder) throws IOException, IniFileParsingCanceledException {
        byte[] buffer = in.readAllBytes();
        // The three BOM bytes are skipped so that they do not become part of the first key or
        // section name.
        int lineStart = hasUtf8Bom(buffer) ? 3 : 0;
        while (lineStart < buffer.length) {
            int lineEnd = lineStart;
            while (lineEnd < buffer.length && buffer[lineEnd] != '\n') {
                lineEnd++;
            }
            // A last line without LF gets lineEnd == buffer.length, so nextLineStart passes the
            // end and the loop stops; a final LF adds no empty line.
            int nextLineStart = lineEnd + 1;
            // Only a CR directly before the LF (or at the end of the file) is dropped, e.g.
            // "a=1\r\n" gives the line "a=1"; a lone CR elsewhere stays in the line.
            if (lineEnd > lineStart && buffer[lineEnd - 1] == '\r') {
                lineEnd--;
            }
            parseLine(buffer, lineStart, lineEnd, builder);
            lineStart = nextLineStart;
        }
    }

    private static void parseLine(byte[] buffer, int lineStart, int lineEnd, IniFileBuilder builder)
            throws IniFileParsingCanceledException {
        int start = skipSpaces(buffer, lineStart, lineEnd);
        int end = trimEnd(buffer, start, lineEnd);
        // The ']' is searched for backwards from the trimmed end, so "[a] x" gives section "a" and
        // "[a]b]" gives "a]b"; "[a" has no ']' and falls through to comment, and "[]" gives an
        // empty name.
        if (start < end && buffer[start] == '[') {
            int closing = end - 1;
            while (closing > start && buffer[closing] != ']') {
                closing--;
            }
            if (closing > start) {
                int nameStart = skipSpaces(buffer, start + 1, closing);
                builder.section(buffer, nameStart, trimEnd(buffer, nameStart, closing) - nameStart);
                return;
            }
        } else if (start < end && buffer[start] != ';' && buffer[start] != '#') {
            int equals = start;
            while (equals < end && buffer[equals] != '=') {
                equals++;
            }
            if (equals < end && equals > start) {
                int keyEnd = trimEnd(buffer, start, equals);
                int valueStart = skipSpaces(buffer, equals + 1, end);
                builder.entry(buffer, start, keyEnd - start, valueStart, end - valueStart);
                return;
            }
        }
        // Comments get the untrimmed range, so blank lines arrive with their spaces or with length
        // 0.
        builder.comment(buffer, lineStart, lineEnd - lineStart);
    }

    private static boolean hasUtf8Bom(byte[] buffer) {
        return buffer.length >= 3 && buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF;
    }

    private static boolean isSpace(byte b) {
        return b == ' ' || b == '\t';
    }

    private static int skipSpaces(byte[] buffer, int start, int end) {
        while (start < end && isSpace(buffer[start])) {
            start++;
        }
        return start;
    }

    private static int trimEnd(byte[] buffer, int start, int end) {
        while (end > start && isSpace(buffer[end - 1])) {
            end--;
        }
        return end;
    }
}
