package com.telteno.common.http;

import java.util.Objects;

/**
 * An HTTP proxy: its URI ("http://host:port", without credentials) and optional credentials.
 */
public final class ProxySetting {

    private final String uri;
    private final String username;
    private final String password;

    public ProxySetting(final String uri, final String username, final String password) {
        this.uri = Objects.requireNonNull(uri);
        this.username = username;
        this.password = password;
    }

    public String getUri() {
        return uri;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Description for logs, without the password.
     */
    public String toSecureString() {
        return "HTTP proxy " + uri + (username != null ? " (user " + username + ')' : "");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProxySetting)) {
            return false;
        }
        final ProxySetting that = (ProxySetting) o;
        return uri.equals(that.uri) && Objects.equals(username, that.username) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, username, password);
    }

    @Override
    public String toString() {
        return toSecureString();
    }
}
