package NortaZo.TelteNo.mib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.springframework.core.io.Resource;

/**
 * Reads a UTF-8 string table. Each line holds five comma-separated fields: product, string number
 * (a trap number for alert strings), entry type, language and the text; the text is the rest of
 * the line, passed on as written (quoted and escaped). Blank lines and lines starting with ';'
 * or '#' are skipped.
 */
public final class StringTableParser {
    private static final int FIELD_COUNT = 5;

    private final Consumer<Entry> entryHandler;

    public StringTableParser(Consumer<Entry> entryHandler) {
        this.entryHandler = entryHandler;
    }

    public void parse(Resource resource) throws IOException, StringTableFormatException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Strips a UTF-8 byte order mark, which the reader passes on as U+FEFF. trim does
                // not remove it, so without this step a comment on the first line would not be
                // recognised.
                if (lineNumber == 1 && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                // The trimmed copy only decides skipping. The untrimmed line is parsed, so the
                // text keeps its leading and trailing spaces.
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith(";") || trimmed.startsWith("#")) {
                    continue;
                }
                // Entries reach the handler one by one in file order. Any exception stops parsing,
                // and the stream is still closed.
                entryHandler.accept(parseEntry(line, lineNumber, resource));
            }
        }
    }

    private static Entry parseEntry(String line, int lineNumber, Resource resource) throws StringTableFormatException {
        // The limit of five keeps commas inside the text. Example: "p,12,3,en,a,b" gives the text
        // "a,b".
        String[] fields = line.split(",", FIELD_COUNT);
        if (fields.length < FIELD_COUNT) {
            throw new StringTableFormatException(
                    "Expected " + FIELD_COUNT + " fields at line " + lineNumber + " of " + resource.getFilename());
        }
        try {
            // The string number and entry type are trimmed; the text is not.
            return new Entry(fields[1].trim(), Integer.parseInt(fields[2].trim()), fields[4]);
        } catch (NumberFormatException e) {
            throw new StringTableFormatException(
                    "Invalid entry type at line " + lineNumber + " of " + resource.getFilename());
        }
    }

    /**
     * One string of the table.
     */
    public static final class Entry {
        private final String oid;
        private final int entryType;
        private final String visibleValue;

        Entry(String oid, int entryType, String visibleValue) {
            this.oid = oid;
            this.entryType = entryType;
            this.visibleValue = visibleValue;
        }

        /**
         * The string number, relative to the product.
         */
        public String getOid() {
            return oid;
        }

        public int getEntryType() {
            return entryType;
        }

        public String getVisibleValue() {
            return visibleValue;
        }
    }
}
