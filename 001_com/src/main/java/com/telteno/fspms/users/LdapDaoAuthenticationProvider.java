/*
 * Authenticates logins against local accounts by extending Spring's DAO provider. authenticate
 * unscrambles the password, lets GroupMemberAuthenticationManager create or refresh a local
 * account for group members, and then runs the standard flow. That flow loads the user through
 * UserRepository and calls additionalAuthenticationChecks. Built-in users are checked with the
 * password encoder, while directory users are checked by querying their server with the supplied
 * password. An unknown username and a wrong password both end as BadCredentialsException.
 */
package com.telteno.fspms.users;

import com.telteno.common.security.ScramblingKt;
import com.telteno.fsa.ad.ldap.Account;
import com.telteno.fsa.ad.ldap.AccountMapper;
import com.telteno.fsa.ad.ldap.AccountType;
import com.telteno.fsa.ad.ldap.LdapDirectoryService;
import com.telteno.fsa.ad.ldap.LdapException;
import com.telteno.fsa.ad.ldap.PlainTextCredentials;
import com.telteno.fspms.api.users.AdAccount;
import com.telteno.fspms.api.users.User;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * In case of newly added users - they are authenticated as member of several ldap groups - so we need to extend the
 * default workflow and query and update local user accounts corresponding to these users according to group membership.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LdapDaoAuthenticationProvider extends DaoAuthenticationProvider {

    private final LdapDirectoryService ldapDirectoryService;
    private final GroupMemberAuthenticationManager groupMemberAuthenticationManager;

    public LdapDaoAuthenticationProvider(PasswordEncoder passwordEncoder,
                                         UserRepository userRepository,
                                         LdapDirectoryService ldapDirectoryService,
                                         GroupMemberAuthenticationManager groupMemberAuthenticationManager) {
        this.ldapDirectoryService = ldapDirectoryService;
        this.groupMemberAuthenticationManager = groupMemberAuthenticationManager;
        // Lets UsernameNotFoundException leave super.authenticate, so that authenticate can map it
        // to the same exception used for a wrong password.
        setHideUserNotFoundExceptions(false);
        setPasswordEncoder(passwordEncoder);
        // Local accounts are loaded from UserRepository, the same store the group member manager
        // writes to just before.
        setUserDetailsService(userRepository);
    }

    @Override
    @Transactional
    public Authentication authenticate(Authentication auth) throws AuthenticationException {
        Authentication authentication = unscrambleCredentialsIfNeeded(auth);
        try {
            // Runs before the standard lookup, so a group member logging in for the first time
            // already has a local account when super loads it.
            groupMemberAuthenticationManager.updateUserIfGroupMember(authentication);
            return super.authenticate(authentication);
        } catch (UsernameNotFoundException e) {
            // We do want the same error message in case of bad username or bad password in order
            // to avoid disclosing valid usernames
            throw new BadCredentialsException(messages.getMessage(
                    "LdapDaoAuthenticationProvider.badCredentials", "Bad credentials"));
        }
    }

    /** If credentials are scrambled - unscramble them */
    private Authentication unscrambleCredentialsIfNeeded(Authentication auth) {
        // A new token carries the same principal and authorities with only the credentials
        // replaced.
        return new UsernamePasswordAuthenticationToken(
                auth.getPrincipal(),
                unscrambleCredentialsIfNeeded(auth.getCredentials()), auth.getAuthorities());
    }

    private Object unscrambleCredentialsIfNeeded(Object credentials) {
        // Only String credentials are unscrambled; any other object passes through unchanged.
        if (credentials instanceof String) {
            return ScramblingKt.unscrambleIfNeeded((String) credentials);
        } else {
            return credentials;
        }
    }

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails,
                                                  UsernamePasswordAuthenticationToken authentication)
            throws AuthenticationException {
        // Built-in accounts use the encoder-based password comparison; any other type is cast to
        // AdAccount and checked against its directory server.
        if (((User)userDetails).getType() == AccountType.BUILT_IN_USER) {
            super.additionalAuthenticationChecks(userDetails, authentication);
        } else {
            try {
                AdAccount adAccount = (AdAccount)userDetails;
                // Queries the account's stored server as the user with the typed password, looking
                // the object up by its stored objectGUID.
                List<Account> accounts = ldapDirectoryService.query(
                        adAccount.getServerAddress(),
                        PlainTextCredentials.credentials(userDetails.getUsername(),
                                                         ((String)authentication.getCredentials()).toCharArray()),
                        "(objectGUID=" + adAccount.getObjectGuid().getValueWithBackslashes() + ")",
                        new AccountMapper(AdAccount.resolveDomainName(adAccount.getUsername())));
                // Exactly one result is required, and its name must equal the stored username
                // ignoring case; a missing or renamed object fails the login.
                if (accounts.size() != 1 ||
                        !accounts.get(0).getUsername().equalsIgnoreCase(adAccount.getUsername())) {
                    throw new LdapException("error.authentication");

                }
            } catch (LdapException e) {
                // Any directory failure, including the mismatch above, is logged at debug level
                // and rethrown as BadCredentialsException.
                logger.debug(e.getMessage());
                throw new BadCredentialsException(e.getMessage());
            }
        }
    }

}
