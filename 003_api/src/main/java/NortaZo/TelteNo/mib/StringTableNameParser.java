package NortaZo.TelteNo.mib;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses string table file names of the form "&lt;product OID&gt;[_&lt;language&gt;].StringTable",
 * for example "2213.11_de.StringTable" or "2213.11.StringTable"; the suffix is matched ignoring
 * case and the language is lowercased.
 */
public final class StringTableNameParser {
    private static final Pattern NAME_PATTERN =
            Pattern.compile("(\\d+(?:\\.\\d+)*)(?:_([A-Za-z_]+))?\\.stringtable", Pattern.CASE_INSENSITIVE);

    public StringTableParams parse(String fileName) throws StringTableFormatException {
        // A null name is matched as "", so it fails like any bad name, with "null" in the message.
        Matcher matcher = NAME_PATTERN.matcher(fileName == null ? "" : fileName);
        if (!matcher.matches()) {
            throw new StringTableFormatException("Invalid string table file name: " + fileName);
        }
        String language = matcher.group(2);
        // A name without a language part gives "", the default language. Locale.ROOT keeps the
        // lowercasing independent of the system locale.
        return new StringTableParams(matcher.group(1), language == null ? "" : language.toLowerCase(Locale.ROOT));
    }
}
