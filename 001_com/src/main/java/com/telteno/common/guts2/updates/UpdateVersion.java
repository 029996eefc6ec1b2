package com.telteno.common.guts2.updates;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A version of an update channel. The cookie identifies the exact build of the version; versions
 * are equal when channel name and version number are, see {@link #cookieComparableVersion()} for
 * comparing cookies too. The title is informational.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class UpdateVersion {

    private final String name;
    private final long version;
    private final String cookie;
    private final String title;

    private UpdateVersion(final String name, final long version, final String cookie, final String title) {
        this.name = Objects.requireNonNull(name);
        this.version = version;
        this.cookie = cookie;
        this.title = title;
    }

    public static UpdateVersion version(final String name, final long version, final String cookie) {
        return new UpdateVersion(name, version, cookie, null);
    }

    @JsonCreator
    public static UpdateVersion version(@JsonProperty("name") final String name, @JsonProperty("version") final long version,
                                        @JsonProperty("cookie") final String cookie, @JsonProperty("title") final String title) {
        return new UpdateVersion(name, version, cookie, title);
    }

    public String getName() {
        return name;
    }

    public long getVersion() {
        return version;
    }

    public String getCookie() {
        return cookie;
    }

    public String getTitle() {
        return title;
    }

    public boolean versionAndCookieEqual(final UpdateVersion other) {
        return other != null && version == other.version && Objects.equals(cookie, other.cookie);
    }

    public CookieComparableUpdateVersion cookieComparableVersion() {
        return new CookieComparableUpdateVersion(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UpdateVersion)) {
            return false;
        }
        final UpdateVersion that = (UpdateVersion) o;
        return version == that.version && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        return name + ':' + version + ':' + cookie;
    }

    /**
     * Equality of channel name, version number and cookie.
     */
    public static final class CookieComparableUpdateVersion {

        private final UpdateVersion version;

        private CookieComparableUpdateVersion(final UpdateVersion version) {
            this.version = version;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CookieComparableUpdateVersion)) {
                return false;
            }
            final UpdateVersion that = ((CookieComparableUpdateVersion) o).version;
            return version.equals(that) && Objects.equals(version.cookie, that.cookie);
        }

        @Override
        public int hashCode() {
            return Objects.hash(version.name, version.version, version.cookie);
        }

        @Override
        public String toString() {
            return version.toString();
        }
    }
}
