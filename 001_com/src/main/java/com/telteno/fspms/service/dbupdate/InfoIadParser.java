/*
 * Reads an info.iad stream as an INI file and builds a DbUpdateImpl from versioning/series_name,
 * presentation/name and publisher/comment, with the last parsed as a number. It returns null when
 * the series name or the name is missing.
 */
package com.telteno.fspms.service.dbupdate;

import com.telteno.common.util.IniFile;
import com.telteno.fspms.api.dbupdate.DbUpdateImpl;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;

public class InfoIadParser {
    static DbUpdateImpl parseDbUpdate(InputStream infoIadStream) throws IOException {
        IniFile infoFile = new IniFile(infoIadStream);

        String seriesName = stringWithoutQuotes(infoFile.getString("versioning", "series_name"));
        String name = stringWithoutQuotes(infoFile.getString("presentation", "name"));
        // Both identifying values are required, while a missing comment simply becomes 0.
        if (seriesName != null && name != null) {
            return new DbUpdateImpl(seriesName, name,
                    instantFromString(stringWithoutQuotes(infoFile.getString("publisher", "comment"))));
        }
        return null;
    }

    private static String stringWithoutQuotes(String quotedString) {
        // Strips one pair of enclosing double quotes, so "abc" becomes abc; unquoted or null input
        // is returned unchanged.
        if (quotedString != null && quotedString.startsWith("\"") && quotedString.endsWith("\"")) {
            return quotedString.substring(1, quotedString.length() - 1);
        }
        return quotedString;
    }

    @VisibleForTesting
    static long instantFromString(String value) {
        try {
            // Null or non-numeric input gives 0, since parseLong throws NumberFormatException for
            // both.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
