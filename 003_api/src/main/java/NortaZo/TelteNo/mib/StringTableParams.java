package NortaZo.TelteNo.mib;

/**
 * What a string table file name tells: the product OID relative to the enterprises OID and the
 * language of the strings ("" for the default language).
 */
public final class StringTableParams {
    /**
     * The relative OID exactly as matched, for example "2213.11".
     */
    private final String numberedString;
    private final String languageCode;

    /**
     * Package-private, so only the name parser in this package creates these.
     */
    StringTableParams(String numberedString, String languageCode) {
        this.numberedString = numberedString;
        this.languageCode = languageCode;
    }

    public String getNumberedString() {
        return numberedString;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
