package com.telteno.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An INI file kept as bytes, so it can be written back unchanged apart from the edits. Section and
 * entry names are matched ignoring ASCII case, except the entry names of the "special" sections
 * given to load, which are arbitrary data and matched exactly. getString gives a value with each
 * byte as one char (ISO-8859-1); getUtf8String decodes it as UTF-8.
 */
public class IniFile {

    /**
     * writeTo always uses CRLF, so a file read with LF line ends is written back with CRLF.
     */
    private static final byte[] LINE_END = {'\r', '\n'};

    /**
     * An immutable byte string, e.g. a section or entry name. toString maps each byte to one char.
     */
    public static final class ByteString {
        private final byte[] bytes;

        public ByteString(String string) {
            // Chars above U+00FF cannot be encoded and become '?'.
            this.bytes = string.getBytes(StandardCharsets.ISO_8859_1);
        }

        public ByteString(byte[] buffer, int offset, int length) {
            // Copies the range, so the string does not share the parser's buffer.
            this.bytes = Arrays.copyOfRange(buffer, offset, offset + length);
        }

        public byte[] getBytes() {
            // A copy, so callers cannot change the string.
            return bytes.clone();
        }

        public int length() {
            return bytes.length;
        }

        public String decodeFromUtf8() throws UTFDataFormatException {
            return UnicodeUtils.decodeFromUtf8(bytes, 0, bytes.length);
        }

        /**
         * Only ASCII A-Z is folded. Other bytes, including UTF-8 sequences, stay as they are, so
         * non-ASCII names match only exactly.
         */
        ByteString toLowerCase() {
            byte[] lower = bytes.clone();
            for (int i = 0; i < lower.length; i++) {
                if (lower[i] >= 'A' && lower[i] <= 'Z') {
                    lower[i] += 'a' - 'A';
                }
            }
            return new ByteString(lower, 0, lower.length);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }

        @Override
        public String toString() {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static final class Entry {
        final ByteString key;
        ByteString value;

        Entry(ByteString key, ByteString value) {
            this.key = key;
            this.value = value;
        }
    }

    private static final class Section {
        final ByteString name;
        final boolean special;
        /**
         * Keyed by entryKey; the Entry keeps the name as first written.
         */
        final Map<ByteString, Entry> entries = new LinkedHashMap<>();
        /** Entries and, when comments are preserved, raw comment lines in file order. */
        final List<Object> lines = new ArrayList<>();

        Section(ByteString name, boolean special) {
            this.name = name;
            this.special = special;
        }

        ByteString entryKey(ByteString key) {
            return special ? key : key.toLowerCase();
        }
    }

    /** Keyed by the lower-cased section name; the null key holds the lines before the first section. */
    private final Map<ByteString, Section> sections = new LinkedHashMap<>();
    private final boolean preserveComments;

    public IniFile() {
        this.preserveComments = false;
    }

    public IniFile(InputStream in) throws IOException {
        this(in, false);
    }

    /**
     * @param preserveComments whether comment and blank lines are kept for writeTo
     */
    public IniFile(InputStream in, boolean preserveComments) throws IOException {
        this.preserveComments = preserveComments;
        load(in, Collections.emptySet());
    }

    /**
     * Adds the sections of the stream; entries repeated in the file or already loaded are
     * replaced.
     *
     * @param specialSections sections whose entry names are matched exactly
     */
    public void load(InputStream in, Set<ByteString> specialSections) throws IOException {
        // Lower-cased to match the section keys, so the special names are case-insensitive.
        Set<ByteString> lowerCaseSpecialSections = new HashSet<>();
        for (ByteString name : specialSections) {
            lowerCaseSpecialSections.add(name.toLowerCase());
        }
        try {
            new IniFileParser().load(in, new IniFileBuilder() {
                // Lines before the first header go to the null-named section, which writeTo writes
                // without a header.
                private Section section = getOrCreateSection(null, false);

                @Override
                public void section(byte[] buffer, int offset, int length) {
                    ByteString name = new ByteString(buffer, offset, length);
                    // A section repeated in the file or already loaded is reused, so its entries
                    // merge. Its name spelling and special flag stay as first created.
                    section = getOrCreateSection(name, lowerCaseSpecialSections.contains(name.toLowerCase()));
                }

                @Override
                public void entry(byte[] buffer, int keyOffset, int keyLength, int valueOffset, int valueLength) {
                    setValue(section, new ByteString(buffer, keyOffset, keyLength),
                            new ByteString(buffer, valueOffset, valueLength));
                }

                @Override
                public void comment(byte[] buffer, int offset, int length) {
                    if (preserveComments) {
                        // Kept untrimmed in the current section, so writeTo reproduces the line at
                        // its place after the entries read before it.
                        section.lines.add(new ByteString(buffer, offset, length));
                    }
                }
            });
        } catch (IniFileParsingCanceledException e) {
            // The builder above never cancels, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public String getString(String section, String entry) {
        // Names are stored one byte per char, as in ByteString(String).
        return getString(new ByteString(section), new ByteString(entry));
    }

    /**
     * The value with each byte as one char, or null when there is no such entry.
     */
    public String getString(ByteString section, ByteString entry) {
        ByteString value = getValue(section, entry);
        return value != null ? value.toString() : null;
    }

    /**
     * The value decoded as UTF-8, or null when there is no such entry.
     */
    public String getUtf8String(ByteString section, ByteString entry) throws UTFDataFormatException {
        ByteString value = getValue(section, entry);
        return value != null ? value.decodeFromUtf8() : null;
    }

    /**
     * The entries of a section by their names as written in the file, or null when there is no
     * such section.
     */
    public Map<ByteString, String> getSection(ByteString section) {
        Section found = sections.get(section.toLowerCase());
        if (found == null) {
            return null;
        }
        Map<ByteString, String> entries = new LinkedHashMap<>();
        for (Entry entry : found.entries.values()) {
            // Each value byte becomes one char, as in getString.
            entries.put(entry.key, entry.value.toString());
        }
        return entries;
    }

    /**
     * Sets an entry, adding the section and the entry at their ends when missing. Each char of the
     * value is stored as one byte.
     */
    public void setString(String section, String entry, String value) {
        // An existing section keeps its special flag; a section created here is not special.
        Section found = getOrCreateSection(new ByteString(section), false);
        setValue(found, new ByteString(entry), new ByteString(value));
    }

    public boolean removeSection(String section) {
        // The section's entries and preserved comment lines go with it.
        return sections.remove(new ByteString(section).toLowerCase()) != null;
    }

    /**
     * Writes the file with CRLF line ends.
     */
    public void writeTo(OutputStream out) throws IOException {
        for (Section section : sections.values()) {
            // The null-named section holds the lines before the first header and has none.
            if (section.name != null) {
                out.write('[');
                out.write(section.name.bytes);
                out.write(']');
                out.write(LINE_END);
            }
            for (Object line : section.lines) {
                if (line instanceof Entry) {
                    Entry entry = (Entry) line;
                    // Written as key=value, without the spacing the line had around '='.
                    out.write(entry.key.bytes);
                    out.write('=');
                    out.write(entry.value.bytes);
                } else {
                    out.write(((ByteString) line).bytes);
                }
                out.write(LINE_END);
            }
        }
        out.flush();
    }

    private ByteString getValue(ByteString section, ByteString entry) {
        Section found = sections.get(section.toLowerCase());
        if (found == null) {
            return null;
        }
        // entryKey folds case unless the section is special.
        Entry foundEntry = found.entries.get(found.entryKey(entry));
        return foundEntry != null ? foundEntry.value : null;
    }

    private Section getOrCreateSection(ByteString name, boolean special) {
        // The map key is lower-cased, but the Section keeps the name as given, so writeTo uses the
        // first spelling.
        return sections.computeIfAbsent(name != null ? name.toLowerCase() : null, key -> new Section(name, special));
    }

    private static void setValue(Section section, ByteString key, ByteString value) {
        // An existing entry is edited in place, keeping its position and the spelling of its key.
        // A new entry goes to the end of the section.
        Entry entry = section.entries.get(section.entryKey(key));
        if (entry != null) {
            entry.value = value;
        } else {
            entry = new Entry(key, value);
            section.entries.put(section.entryKey(key), entry);
            section.lines.add(entry);
        }
    }
}
