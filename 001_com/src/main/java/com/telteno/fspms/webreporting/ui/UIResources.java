package com.telteno.fspms.webreporting.ui;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.DateUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.users.Language;

import java.awt.Color;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

public final class UIResources {

	/**
	 * Palette size; color indexes wrap around after this many entries.
	 */
	protected static final int COLORS_COUNT = 8;

	public static String get(final String key)  {
        return ResourceUtils.getResourceString(key);
    }

    public static String getWithLocale(final String key, final String localeId) {
        return ResourceUtils.getResourceString(key, getLocaleByCode(localeId), new Object[0]);
    }

    public static String get(final String key, final String arg)  {
        return ResourceUtils.getResourceString(key, new Object[]{arg});
    }

    public static String getWithLocale(final String key, final String localeId, String arg) {
    	return ResourceUtils.getResourceString(key, getLocaleByCode(localeId), new Object[]{arg});
    }

    /**
     * When the language lookup finds nothing and returns null, the bundle's default resource
     * locale is used instead.
     */
    private static Locale getLocaleByCode(final String localeCode) {
		return Optional.ofNullable(Language.getLanguageByLanguageCode(localeCode)).
			map(Language::getLocale).
			orElseGet(ResourceUtils::getResourceLocale);
    }

    public static String getColor(final int idx) {
		// Maps indexes starting at 1 onto palette entries 1 to 8: 8 gives 8, 9 gives 1 and 10
		// gives 2, while 0 gives the key color-palette-0.
		return ResourceUtils.getResourceString("color-palette-" + ((idx-1) % COLORS_COUNT + 1));
    }

    public static String getBarColor(final int idx, final int total) {
		// A single bar, meaning a total of 1 or less, uses defaultBarColor instead of a palette
		// entry.
		return (total > 1) ?
			ResourceUtils.getResourceString("color-palette-" + ((idx-1) % COLORS_COUNT + 1))
			:
			ResourceUtils.getResourceString("defaultBarColor")
			;
    }

    public static String getDarkColor(final int idx) {
		// Color.darker scales each channel by about 0.7. Integer.toHexString drops leading zeros,
		// so a one-digit channel such as 10, which gives "a", is padded to "0a" to keep the
		// #RRGGBB form.
		final Color color = Color.decode(getColor(idx)).darker();
    	String red=Integer.toHexString(color.getRed());
    	String green=Integer.toHexString(color.getGreen());
    	String blue=Integer.toHexString(color.getBlue());

    	//zero fillings...
    	return new StringBuilder(7).append('#')
    			.append(red.length()<2?"0":"").append(red)
    			.append(green.length()<2?"0":"").append(green)
    			.append(blue.length()<2?"0":"").append(blue).toString();
    }

    public static String getBrightColor(final int idx) {
		// Uses the same padding as getDarkColor, applied to Color.brighter, which raises the
		// channels instead.
		final Color color = Color.decode(getColor(idx)).brighter();
    	String red=Integer.toHexString(color.getRed());
    	String green=Integer.toHexString(color.getGreen());
    	String blue=Integer.toHexString(color.getBlue());

    	//zero fillings...
    	return new StringBuilder(7).append('#')
    			.append(red.length()<2?"0":"").append(red)
    			.append(green.length()<2?"0":"").append(green)
    			.append(blue.length()<2?"0":"").append(blue).toString();
    }

    public static String getDate() {
    	return DateUtils.yearToMinutesFormatter.withZone(DateUtils.printableServerTimeZone).format(Instant.now());
    }

    public static String currentTimeMillis() {
    	return String.valueOf(System.currentTimeMillis());
    }

    public static String getCopyright() {
    	return get("copyright", FscVersion.versionOf(ClassExtensionsKt.thisClass()).toString());
    }

	private UIResources() {}
}
