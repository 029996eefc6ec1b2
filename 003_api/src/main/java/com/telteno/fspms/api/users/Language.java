/*
 * Lists the supported user interface languages, each pairing a Locale with a display label that
 * also serves as its id. It maps arbitrary locales and language codes onto these entries, falls
 * back along the locale hierarchy, and treats Spanish specially. It also exposes fixed lists of
 * the languages and locales, both ordered by label.
 */
package com.telteno.fspms.api.users;

import com.telteno.common.lang.Entity;
import com.telteno.common.util.LocaleUtils;
import com.telteno.common.util.ResourceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public enum Language implements Entity<String> {
  EN(Locale.ENGLISH, "English"),
  FR(Locale.FRENCH, "Français (French)"),
  DE(Locale.GERMAN, "Deutsch (German)"),
  JA(Locale.JAPANESE, "日本語 (Japanese)"),
  ES_MX(new Locale("es", "MX"), "Español - Am\u00E9rica Latina (Latin American Spanish)"),
  ZH_TW(Locale.TRADITIONAL_CHINESE, "繁體中文 (Traditional Chinese)"),
  ZH(Locale.CHINESE, "简体中文 (Simplified Chinese)"),
  KO(Locale.KOREAN, "한국어 (Korean)");

  /**
   * Spain's Spanish is the one Spanish locale that maps to no language; every other Spanish locale
   * maps to ES_MX.
   */
  private static final Locale SPANISH = new Locale("es", "ES");
  private static final List<Language> LANGUAGES;
  private static final List<Locale> LOCALES;

  static {
    List<Language> languages = Arrays.asList(Language.values());
    // getId returns the label, so the order is by label text: "Deutsch" comes before "English",
    // and the non-Latin labels follow the Latin ones. Sorting works in place because Arrays.asList
    // returns a fixed-size but writable list.
    languages.sort(Comparator.comparing(Language::getId));

    LANGUAGES = Collections.unmodifiableList(languages);
    LOCALES = languages.stream().map(Language::getLocale).collect(Collectors.toUnmodifiableList());
  }

  private final Locale locale;
  private final String label;

  Language(Locale locale, String label) {
    this.locale = locale;
    this.label = label;
  }

  public Locale getLocale() {
    return locale;
  }

  @Override
  public String getId() {
    return label;
  }

  public String getLanguageCode() {
    return locale.toString();
  }

  public static Language getLanguageByLocale(Locale locale) {
    if (locale == null) {
      return null;
    }

    // Runs before the exact match, so es_ES gives null while "es", es_MX or es_AR give ES_MX.
    if (SPANISH.getLanguage().equals(locale.getLanguage())) {
      return SPANISH.getCountry().equals(locale.getCountry()) ? null : ES_MX;
    }

    for (Language language : Language.values()) {
      if (language.getLocale().equals(locale)) {
        return language;
      }
    }

    // If no exact match is found, the variant is dropped first and then the country, and the
    // lookup runs again. For example, en_US becomes en and gives EN, while pt_BR becomes pt and
    // ends with null.
    if (!locale.getVariant().isEmpty()) {
      return getLanguageByLocale(new Locale(locale.getLanguage(), locale.getCountry()));
    } else if (!locale.getCountry().isEmpty()) {
      return getLanguageByLocale(new Locale(locale.getLanguage()));
    }

    return null;
  }

  public static Language getLanguageByLanguageCode(String languageCode) {
    if (languageCode == null) {
      return null;
    }

    // A code that cannot be parsed becomes Locale.ROOT. ROOT matches no entry and has no country
    // or variant, so the result is null.
    return getLanguageByLocale(getLocaleByLanguageCode(languageCode));
  }

  public static Locale getSupportedDefaultLocale() {
    // Get the current format locale and check if we support that one
    final Language language = getLanguageByLocale(LocaleUtils.getFormatLocale());
    // If we support the current locale, then ok, otherwise default to the root locale
    return (language != null) ? language.getLocale() : Locale.ROOT;
  }

  public static List<Language> getLanguages() {
    return LANGUAGES;
  }

  public static List<Locale> getLocales() {
    return LOCALES;
  }

  private static Locale getLocaleByLanguageCode(String code) {
    try {
      return org.apache.commons.lang3.LocaleUtils.toLocale(code);
    } catch (Exception e) {
      return Locale.ROOT;
    }
  }

  public static Language getUserLanguage() {
    // Defaults to EN when the resource locale maps to no supported language.
    return Optional.ofNullable(getLanguageByLocale(ResourceUtils.getResourceLocale())).orElse(EN);
  }
  
  public static String getUserLanguageId() {
    return getUserLanguage().getId();
  }
}
