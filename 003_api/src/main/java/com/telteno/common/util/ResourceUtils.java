package com.telteno.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Localized strings and resources owned by classes. The strings of a class live in the
 * "ClassName.properties" bundle (plus "ClassName_xx.properties" translations) next to the class;
 * nested, anonymous and lambda classes use the bundle of their top-level class when they have none
 * of their own. Methods without an owner argument use the calling class. Formatting with arguments
 * follows MessageFormat; strings requested without arguments are returned as stored.
 */
public final class ResourceUtils {

    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * With no fallback, a missing translation goes straight to the base bundle instead of the JVM
     * default locale, so results do not depend on the host locale. Only .properties bundles are
     * loaded, never class bundles.
     */
    private static final ResourceBundle.Control BUNDLE_CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /**
     * Per thread. A pooled thread keeps a locale set earlier until it is reset with null.
     */
    private static final ThreadLocal<Locale> RESOURCE_LOCALE = new ThreadLocal<>();

    private ResourceUtils() {
    }

    /**
     * The locale set for the current thread, else the default locale of LocaleUtils (the locale of
     * the current web request when a resolver is registered there).
     */
    public static Locale getResourceLocale() {
        Locale locale = RESOURCE_LOCALE.get();
        return locale != null ? locale : LocaleUtils.getDefaultLocale();
    }

    /**
     * Sets the locale used by the methods without a locale argument, for the current thread; null
     * returns to the default.
     */
    public static void setResourceLocale(Locale locale) {
        RESOURCE_LOCALE.set(locale);
    }

    // --- strings that must exist (MissingResourceException otherwise)

    public static String getResourceString(String key) {
        return getString(getCaller(), key, getResourceLocale(), null, true);
    }

    public static String getResourceString(String key, Object... args) {
        return getString(getCaller(), key, getResourceLocale(), args, true);
    }

    /**
     * The (String, Locale) overload is more specific than (String, Object...), so a lone Locale
     * argument is always taken as the locale, not as a format argument.
     */
    public static String getResourceString(String key, Locale locale) {
        return getString(getCaller(), key, locale, null, true);
    }

    public static String getResourceString(String key, Locale locale, Object... args) {
        return getString(getCaller(), key, locale, args, true);
    }

    public static String getResourceString(Class<?> owner, String key) {
        return getString(owner, key, getResourceLocale(), null, true);
    }

    public static String getResourceString(Class<?> owner, String key, Object... args) {
        return getString(owner, key, getResourceLocale(), args, true);
    }

    public static String getResourceString(Class<?> owner, String key, Locale locale) {
        return getString(owner, key, locale, null, true);
    }

    public static String getResourceString(Class<?> owner, String key, Locale locale, Object... args) {
        return getString(owner, key, locale, args, true);
    }

    /**
     * The string in the base bundle (no translation), e.g. for log messages.
     */
    public static String getDefaultResourceString(String key, Object... args) {
        // Always goes through MessageFormat, even without args, because args is then an empty
        // array rather than null. Quoting therefore applies, and '' becomes '. Locale.ROOT with
        // the no-fallback control loads only the base bundle.
        return getString(getCaller(), key, Locale.ROOT, args, true);
    }

    // --- optional strings ("" when missing)

    public static String getOptionalResourceString(String key) {
        return orDefault(getString(getCaller(), key, getResourceLocale(), null, false), "");
    }

    public static String getOptionalResourceString(String key, Object... args) {
        return orDefault(getString(getCaller(), key, getResourceLocale(), args, false), "");
    }

    public static String getOptionalResourceString(String key, Locale locale) {
        return orDefault(getString(getCaller(), key, locale, null, false), "");
    }

    public static String getOptionalResourceString(String key, Locale locale, Object... args) {
        return orDefault(getString(getCaller(), key, locale, args, false), "");
    }

    public static String getOptionalResourceString(Class<?> owner, String key) {
        return orDefault(getString(owner, key, getResourceLocale(), null, false), "");
    }

    public static String getOptionalResourceString(Class<?> owner, String key, Object... args) {
        return orDefault(getString(owner, key, getResourceLocale(), args, false), "");
    }

    public static String getOptionalResourceString(Class<?> owner, String key, Locale locale) {
        return orDefault(getString(owner, key, locale, null, false), "");
    }

    public static String getOptionalResourceString(Class<?> owner, String key, Locale locale, Object... args) {
        return orDefault(getString(owner, key, locale, args, false), "");
    }

    // --- strings with a fallback

    public static String getResourceStringOrKey(String key) {
        // A missing string shows the key itself, so gaps stay visible instead of blank.
        return orDefault(getString(getCaller(), key, getResourceLocale(), null, false), key);
    }

    public static String getResourceStringOrKey(Class<?> owner, String key) {
        return orDefault(getString(owner, key, getResourceLocale(), null, false), key);
    }

    public static String getResourceStringOrDefault(String key, String defaultValue) {
        return orDefault(getString(getCaller(), key, getResourceLocale(), null, false), defaultValue);
    }

    public static String getResourceStringOrDefault(Class<?> owner, String key, String defaultValue) {
        return orDefault(getString(owner, key, getResourceLocale(), null, false), defaultValue);
    }

    public static String getResourceStringOrDefault(Class<?> owner, String key, String defaultValue, Locale locale) {
        return orDefault(getString(owner, key, locale, null, false), defaultValue);
    }

    public static String getResourceStringOrDefault(Class<?> owner, String key, String defaultValue, Locale locale,
                                                    Object... args) {
        return orDefault(getString(owner, key, locale, args, false), defaultValue);
    }

    /**
     * Makes an exception message usable after a colon in a sentence: trimmed and without trailing
     * periods. Null gives "".
     */
    public static String toCauseString(String message) {
        if (message == null) {
            return "";
        }
        String cause = message.trim();
        // Strips every trailing period: "Disk full..." gives "Disk full". Only trailing whitespace
        // that comes before the periods is removed.
        while (cause.endsWith(".")) {
            cause = cause.substring(0, cause.length() - 1);
        }
        return cause;
    }

    // --- other resources

    /**
     * The class that called the method which calls this one.
     */
    public static Class<?> getCallerResourceOwner() {
        // dropWhile skips the ResourceUtils frames, and skip(1) drops the method that called here.
        // This counts frames, not classes, so a method called from another method of its own class
        // yields that same class.
        return STACK_WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .dropWhile(c -> c == ResourceUtils.class)
                .skip(1)
                .findFirst()
                .orElseThrow(IllegalStateException::new));
    }

    public static ClassPathResource classPathResource(String name) {
        return new ClassPathResource(name, getCaller());
    }

    public static ClassPathResource classPathResource(Class<?> owner, String name) {
        return new ClassPathResource(name, owner);
    }

    public static Resource[] getResources(String locationPattern) throws IOException {
        // Resolves with the class loader of ResourceUtils, not the caller's, so only resources
        // visible to that loader match.
        return new PathMatchingResourcePatternResolver(ResourceUtils.class.getClassLoader()).getResources(locationPattern);
    }

    /**
     * The bytes of the resource next to the calling class; empty when there is no such resource.
     */
    public static byte[] getResourceAsBytes(String name) {
        return readResource(getCaller(), name);
    }

    public static byte[] getResourceAsBytes(Resource resource) {
        try (InputStream in = resource.getInputStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource " + resource, e);
        }
    }

    /**
     * Unlike getResourceAsBytes(String), a missing resource here is an IOException rather than an
     * empty array.
     */
    public static byte[] getResourceAsByteArray(String name) throws IOException {
        Class<?> owner = getCaller();
        try (InputStream in = owner.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Resource '" + name + "' of " + owner.getName() + " is not found");
            }
            return in.readAllBytes();
        }
    }

    public static String getResourceAsAsciiString(String name) {
        Class<?> owner = getCaller();
        try (InputStream in = owner.getResourceAsStream(name)) {
            if (in == null) {
                throw new MissingResourceException("Resource '" + name + "' is not found", owner.getName(), name);
            }
            // Non-ASCII bytes become the replacement character instead of failing.
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource " + name, e);
        }
    }

    public static String getResourceAsAsciiString(Resource resource) {
        return new String(getResourceAsBytes(resource), StandardCharsets.US_ASCII);
    }

    public static ImageIcon getResourceIcon(String name) {
        Class<?> owner = getCaller();
        // Relative names resolve against the owner's package, and names starting with "/" against
        // the class path root.
        URL url = owner.getResource(name);
        if (url == null) {
            throw new MissingResourceException("Icon '" + name + "' is not found", owner.getName(), name);
        }
        return new ImageIcon(url);
    }

    // --- internals

    private static Class<?> getCaller() {
        // The first frame outside ResourceUtils, however deep the internal call chain, so
        // owner-less overloads can be called from any entry point here. A helper class that wraps
        // these methods becomes the owner itself.
        return STACK_WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> c != ResourceUtils.class)
                .findFirst()
                .orElseThrow(IllegalStateException::new));
    }

    private static byte[] readResource(Class<?> owner, String name) {
        try (InputStream in = owner.getResourceAsStream(name)) {
            return in != null ? in.readAllBytes() : new byte[0];
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource " + name, e);
        }
    }

    private static String orDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    private static String getString(Class<?> owner, String key, Locale locale, Object[] args, boolean required) {
        // A null locale means the thread's resource locale at call time.
        Locale bundleLocale = locale != null ? locale : getResourceLocale();
        String pattern = findString(owner, key, bundleLocale);
        if (pattern == null) {
            if (required) {
                throw new MissingResourceException("Resource string '" + key + "' of " + owner.getName() + " is not found",
                        owner.getName(), key);
            }
            return null;
        }
        // args is null only from the overloads without varargs. The pattern is then returned
        // untouched, so apostrophes and braces stay as stored.
        if (args == null) {
            return pattern;
        }
        // Kotlin callers may pass an array as the single vararg element.
        Object[] arguments = args.length == 1 && args[0] instanceof Object[] ? (Object[]) args[0] : args;
        // Arguments format per bundleLocale. For example, {0} with 1234 gives "1,234" in English.
        return new MessageFormat(pattern, bundleLocale).format(arguments);
    }

    private static String findString(Class<?> owner, String key, Locale locale) {
        String className = owner.getName();
        String value = findString(className, owner.getClassLoader(), key, locale);
        // The first '$' is used, so "Outer$Inner$1" falls back directly to Outer and never to
        // Outer$Inner.
        int nestedIndex = className.indexOf('$');
        if (value == null && nestedIndex > 0) {
            value = findString(className.substring(0, nestedIndex), owner.getClassLoader(), key, locale);
        }
        return value;
    }

    private static String findString(String bundleName, ClassLoader classLoader, String key, Locale locale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale,
                    classLoader != null ? classLoader : ClassLoader.getSystemClassLoader(), BUNDLE_CONTROL);
            // containsKey also searches the parent bundles, so a key only in the base bundle still
            // answers for a translation that lacks it.
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException e) {
            // A missing bundle counts as a missing key: optional lookups fall back, and required
            // ones throw with the owner and key.
            return null;
        }
    }
}
