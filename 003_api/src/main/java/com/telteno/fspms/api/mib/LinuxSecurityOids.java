package com.telteno.fspms.api.mib;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Settings of the Linux security products.
 */
public final class LinuxSecurityOids {

    /**
     * Accepts a release group name: empty (no group), or up to 64 letters, digits, '.', '_' and
     * '-' starting with a letter or digit.
     */
    public static final Predicate<String> LINUX_RELEASE_GROUP_VALIDATION =
            Pattern.compile("|[A-Za-z0-9][A-Za-z0-9._-]{0,63}").asMatchPredicate();

    /**
     * The predicate must match the whole string, so "-a" or a 65-character name is rejected.
     */
    private LinuxSecurityOids() {
    }
}
