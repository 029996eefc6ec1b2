/*
 * Turns policy file bytes into calls on a PolicyFileBuilder. Each setting becomes an addValue
 * call, and each table becomes startTable, then addRow per row, then endTable, keyed by the dotted
 * OID built from the ids of the enclosing nodes. Both parse methods create a fresh Reader, which
 * walks the bytes once with a single cursor: it skips the signature and the header, then descends
 * the node tree recursively. The skippedOids set and the ignoreUnknownTypes flag are shared by
 * every Reader and are only read. Failures surface as PolicyFileParsingException with the byte
 * offset at which reading stopped.
 */
package com.telteno.fspm.policy.file;

import com.telteno.fspms.api.mib.PolicyFileSettingType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Parses policy files as written by the policy file generators, for example host status uploads:
 * an optional signature block, a header (format version, policy counter, host identities) and the
 * node tree. Nodes are "{id ...}", settings "{id:Type=value (attributes)}", tables
 * "{id:Table(iType,Type)= {{value}{value}} ... (fixedsize)}"; string values are written as
 * "length:bytes" with the length in UTF-8 bytes, and " // comment" runs to the end of the line.
 * Values and tables below a skipped OID are read but not passed on.
 */
public final class OldPolicyFileParser implements PolicyFileParser {

    /**
     * The cursor jumps to this marker and then on to the end of its line.
     */
    private static final String END_SIGNATURE = "END SIGNATURE";
    private static final String TABLE_START = "Table(";
    /**
     * This may appear between a table's rows; it is consumed and reaches no builder method.
     */
    private static final String FIXED_SIZE = "(fixedsize)";

    /**
     * STRING values are read as "length:bytes". NULL values read nothing and yield "". PLAIN
     * values are text up to a terminator.
     */
    private enum ValueKind { STRING, NULL, PLAIN }

    /**
     * An OID is skipped when it equals an entry or lies below one, and every node under a skipped
     * node inherits the skip.
     */
    private final Set<String> skippedOids;
    private final boolean ignoreUnknownTypes;

    /**
     * @param ignoreUnknownTypes whether values of types this parser does not know are read as
     *                           plain text instead of failing the parse
     */
    public OldPolicyFileParser(Set<String> skippedOids, boolean ignoreUnknownTypes) {
        this.skippedOids = skippedOids;
        this.ignoreUnknownTypes = ignoreUnknownTypes;
    }

    @Override
    public void parse(InputStream in, PolicyFileBuilder builder) throws IOException, PolicyFileParsingException {
        // The Reader works on a byte array, so the whole stream is read into memory first; the
        // stream is not closed here.
        byte[] content = in.readAllBytes();
        parse(content, content.length, builder);
    }

    /**
     * Only the first length bytes are parsed, so a partly filled buffer can be passed; length must
     * not exceed content.length.
     */
    public void parse(byte[] content, int length, PolicyFileBuilder builder) throws PolicyFileParsingException {
        new Reader(content, length, builder).parseFile();
    }

    /**
     * The prefix test includes the dot: with "1.2" skipped, "1.2" and "1.2.3" match but "1.20"
     * does not.
     */
    private boolean isSkipped(String oid) {
        for (String skippedOid : skippedOids) {
            if (oid.equals(skippedOid) || oid.startsWith(skippedOid + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the cursor for one input; a new instance is made per parse call, so no state carries
     * over between parses.
     */
    private final class Reader {
        private final byte[] content;
        private final int length;
        private final PolicyFileBuilder builder;
        private int pos;

        Reader(byte[] content, int length, PolicyFileBuilder builder) {
            this.content = content;
            this.length = length;
            this.builder = builder;
        }

        /**
         * A file with nothing after the header ends without any builder call. Otherwise there must
         * be exactly one root node, and anything after it other than whitespace or comments fails.
         */
        void parseFile() throws PolicyFileParsingException {
            skipSignature();
            skipHeader();
            skipWhitespaceAndComments();
            if (pos >= length) {
                return;
            }
            expect('{');
            // The empty parent OID makes the root's own id its full OID.
            parseNode("", false);
            skipWhitespaceAndComments();
            if (pos < length) {
                throw error("Unexpected data after the policy tree");
            }
        }

        private void skipSignature() throws PolicyFileParsingException {
            // A signature block is recognised only by a '-' at the very first byte; its content is
            // neither checked nor passed on.
            if (pos < length && content[pos] == '-') {
                int end = indexOf(END_SIGNATURE, pos);
                if (end < 0) {
                    throw error("Signature block is not closed");
                }
                // The cursor stops on the newline that ends the END SIGNATURE line, which
                // skipHeader then steps over.
                pos = end;
                while (pos < length && content[pos] != '\n') {
                    pos++;
                }
            }
        }

        /**
         * Skips everything before the tree; length-prefixed header strings (version, "H" host
         * identities) are skipped whole, as they may contain '{'.
         */
        private void skipHeader() throws PolicyFileParsingException {
            while (pos < length && content[pos] != '{') {
                // An 'H' directly before a length prefix marks a host identity: the 'H' is dropped
                // and the string is read whole. For example, "H5:ab{cd" is consumed as one
                // identity, so its '{' is not taken as the start of the tree.
                int start = content[pos] == 'H' ? pos + 1 : pos;
                if (isLengthPrefix(start)) {
                    pos = start;
                    readString();
                } else {
                    // Other bytes, such as newlines and the plain policy counter, are stepped over
                    // one at a time.
                    pos++;
                }
            }
        }

        private void parseNode(String parentOid, boolean parentSkipped) throws PolicyFileParsingException {
            // The '/' terminator keeps a following "// comment" out of the id, and ':' marks the
            // node as a setting or a table.
            String id = readUntilAny(":{}/ \t\r\n");
            if (id.isEmpty()) {
                throw error("Missing node id");
            }
            // For example, parent "1.3" and id "5" give "1.3.5".
            String oid = parentOid.isEmpty() ? id : parentOid + "." + id;
            boolean skipped = parentSkipped || isSkipped(oid);
            // The setting and table branches consume their own closing brace, so the node returns
            // without entering the child loop.
            if (pos < length && content[pos] == ':') {
                pos++;
                if (startsWith(TABLE_START)) {
                    pos += TABLE_START.length();
                    parseTable(oid, skipped);
                } else {
                    parseSetting(oid, skipped);
                }
                return;
            }
            // A plain node holds only child nodes, each opened by '{'; its own '}' ends it.
            while (true) {
                skipWhitespaceAndComments();
                if (pos >= length) {
                    throw error("Node " + oid + " is not closed");
                }
                if (content[pos] == '{') {
                    pos++;
                    parseNode(oid, skipped);
                } else if (content[pos] == '}') {
                    pos++;
                    return;
                } else {
                    throw error("Unexpected character in node " + oid);
                }
            }
        }

        private void parseSetting(String oid, boolean skipped) throws PolicyFileParsingException {
            // The text up to '=' is the type name, and its kind decides how the value is read.
            ValueKind kind = getValueKind(readUntilAny("="));
            expect('=');
            // Plain values stop at whitespace, '}' or '(', which leaves an attribute list or the
            // closing brace for the next steps.
            String value = readValue(kind, " \t\r\n}(");
            skipAttributes(kind);
            skipSpaces();
            expect('}');
            // Skipped settings are still read in full, so the cursor ends after their '}'.
            if (!skipped) {
                builder.addValue(oid, value);
            }
        }

        private void parseTable(String oid, boolean skipped) throws PolicyFileParsingException {
            List<ValueKind> columns = new ArrayList<>();
            // Column types are read up to ')'. A leading 'i' that marks an index column is
            // dropped, so the list only records how each field is read.
            while (pos < length && content[pos] != ')') {
                if (content[pos] == 'i') {
                    pos++;
                }
                columns.add(getValueKind(readUntilAny(",)")));
                if (pos < length && content[pos] == ',') {
                    pos++;
                }
            }
            expect(')');
            expect('=');
            // startTable and endTable are called only for kept tables, so the builder never
            // receives rows of a skipped table.
            if (!skipped) {
                builder.startTable(oid);
            }
            while (true) {
                skipWhitespaceAndComments();
                if (startsWith(FIXED_SIZE)) {
                    pos += FIXED_SIZE.length();
                } else if (pos < length && content[pos] == '{') {
                    pos++;
                    String[] row = parseRow(columns);
                    if (!skipped) {
                        builder.addRow(row);
                    }
                } else if (pos < length && content[pos] == '}') {
                    pos++;
                    break;
                } else {
                    throw error("Unexpected character in table " + oid);
                }
            }
            if (!skipped) {
                builder.endTable();
            }
        }

        /**
         * Each field is "{value attributes}", and the row's own '}' ends it. A row may have fewer
         * fields than columns, for example one field under two columns gives a one-element array,
         * but more fields fail.
         */
        private String[] parseRow(List<ValueKind> columns) throws PolicyFileParsingException {
            List<String> values = new ArrayList<>(columns.size());
            while (true) {
                skipWhitespaceAndComments();
                if (pos < length && content[pos] == '}') {
                    pos++;
                    return values.toArray(new String[0]);
                }
                expect('{');
                if (values.size() >= columns.size()) {
                    throw error("Table row has more fields than columns");
                }
                // The field's position selects the kind of its column.
                ValueKind kind = columns.get(values.size());
                values.add(readValue(kind, " \t\r\n}("));
                skipAttributes(kind);
                skipSpaces();
                expect('}');
            }
        }

        /**
         * Skips " (final,range:a:b,choice:x:y)"; choice values have the setting's type.
         */
        private void skipAttributes(ValueKind kind) throws PolicyFileParsingException {
            // Attributes are optional: if no '(' follows the spaces, nothing is consumed.
            skipSpaces();
            if (pos >= length || content[pos] != '(') {
                return;
            }
            pos++;
            while (true) {
                if (pos >= length) {
                    throw error("Attribute list is not closed");
                }
                if (content[pos] == ')') {
                    pos++;
                    return;
                }
                if (content[pos] == ',') {
                    pos++;
                } else if (startsWith("final")) {
                    pos += "final".length();
                } else if (startsWith("range:")) {
                    // Both range bounds are integers with an optional minus sign, separated by
                    // ':'.
                    pos += "range:".length();
                    readNumber();
                    expect(':');
                    readNumber();
                } else if (startsWith("choice")) {
                    pos += "choice".length();
                    // Each ':' introduces one choice value, which is read like the setting's own
                    // value. For a string type, "choice:3:a:b" yields the single value "a:b",
                    // because the length covers the inner colon.
                    while (pos < length && content[pos] == ':') {
                        pos++;
                        readValue(kind, ":,)");
                    }
                } else {
                    // Any other text inside the parentheses fails the parse.
                    throw error("Unknown attribute");
                }
            }
        }

        private ValueKind getValueKind(String typeName) throws PolicyFileParsingException {
            PolicyFileSettingType type = PolicyFileSettingType.fromPolicyFileName(typeName);
            if (type == null) {
                if (!ignoreUnknownTypes) {
                    throw error("Unknown value type " + typeName);
                }
                // With ignoreUnknownTypes set, a value of an unknown type is read as plain text.
                return ValueKind.PLAIN;
            }
            return type == PolicyFileSettingType.NULL ? ValueKind.NULL
                    : type.isString() ? ValueKind.STRING : ValueKind.PLAIN;
        }

        private String readValue(ValueKind kind, String plainTerminators) throws PolicyFileParsingException {
            switch (kind) {
                case STRING:
                    return readString();
                case NULL:
                    // NULL values have no text in the file, so nothing is consumed.
                    return "";
                default:
                    return readUntilAny(plainTerminators);
            }
        }

        /**
         * Reads "length:bytes".
         */
        private String readString() throws PolicyFileParsingException {
            // The length is decimal text up to the ':'.
            String lengthText = readUntilAny(":");
            expect(':');
            int byteCount;
            try {
                byteCount = Integer.parseInt(lengthText);
            } catch (NumberFormatException e) {
                throw error("Invalid string length " + lengthText);
            }
            // Negative lengths and lengths beyond the remaining bytes are rejected, so decoding
            // never reads past length. For example, "6:héllo" needs six bytes after the colon,
            // because é takes two bytes in UTF-8.
            if (byteCount < 0 || byteCount > length - pos) {
                throw error("String length " + byteCount + " exceeds the data");
            }
            // Exactly byteCount bytes are decoded, so the value may contain '}', ':', '{' or
            // newlines.
            String value = new String(content, pos, byteCount, StandardCharsets.UTF_8);
            pos += byteCount;
            return value;
        }

        /**
         * This only advances the cursor, because attribute values are not passed to the builder.
         */
        private void readNumber() throws PolicyFileParsingException {
            int start = pos;
            if (pos < length && content[pos] == '-') {
                pos++;
            }
            while (pos < length && Character.isDigit(content[pos])) {
                pos++;
            }
            if (pos == start) {
                throw error("Number expected");
            }
        }

        /**
         * Returns true when start holds one or more digits followed by ':', for example
         * "8:version1", but not "version" or "8version". It does not move the cursor.
         */
        private boolean isLengthPrefix(int start) {
            int i = start;
            while (i < length && Character.isDigit(content[i])) {
                i++;
            }
            return i > start && i < length && content[i] == ':';
        }

        /**
         * Returns "" when the cursor already sits on a terminator or at the end; the terminator
         * itself is not consumed. Bytes are compared as numbers, so non-ASCII bytes never match a
         * terminator.
         */
        private String readUntilAny(String terminators) {
            int start = pos;
            while (pos < length && terminators.indexOf(content[pos]) < 0) {
                pos++;
            }
            return new String(content, start, pos - start, StandardCharsets.UTF_8);
        }

        /**
         * Only spaces and tabs are skipped, not newlines, between a value, its attributes and its
         * '}'.
         */
        private void skipSpaces() {
            while (pos < length && (content[pos] == ' ' || content[pos] == '\t')) {
                pos++;
            }
        }

        private void skipWhitespaceAndComments() {
            while (pos < length) {
                byte c = content[pos];
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                    pos++;
                } else if (startsWith("//")) {
                    // The newline is left for the next round of the loop.
                    while (pos < length && content[pos] != '\n') {
                        pos++;
                    }
                } else {
                    return;
                }
            }
        }

        /**
         * Returns false when fewer bytes than the text's length remain.
         */
        private boolean startsWith(String text) {
            if (pos + text.length() > length) {
                return false;
            }
            for (int i = 0; i < text.length(); i++) {
                if (content[pos + i] != text.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        private int indexOf(String text, int from) {
            // The search reuses startsWith by moving pos, and the finally block restores it, so
            // the caller's cursor is unchanged whether or not the text is found.
            int saved = pos;
            try {
                for (pos = from; pos < length; pos++) {
                    if (startsWith(text)) {
                        return pos;
                    }
                }
                return -1;
            } finally {
                pos = saved;
            }
        }

        private void expect(char c) throws PolicyFileParsingException {
            if (pos >= length || content[pos] != c) {
                throw error("'" + c + "' expected");
            }
            pos++;
        }

        /**
         * The offset is the cursor position when the error is created.
         */
        private PolicyFileParsingException error(String message) {
            return new PolicyFileParsingException(message + " at byte " + pos);
        }
    }
}
