/*
 * Creates or refreshes local accounts for directory users who may log in through membership of
 * directory groups. updateUserIfGroupMember checks the username and loads any stored account, then
 * hands over to findAndCreateGroupMember when there is none or it is a child member. That method
 * tries each server configured for the user's domain, querying it with the login's own
 * credentials, and finds the user and the PM groups they belong to, directly or through nested
 * groups. It then picks one main group and creates or updates the account. If a server fails, the
 * failure is logged and the next server is tried; if no server yields a match,
 * UsernameNotFoundException is thrown.
 */
package com.telteno.fspms.users;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.fsa.ad.ldap.Account;
import com.telteno.fsa.ad.ldap.AccountMapper;
import com.telteno.fsa.ad.ldap.AccountType;
import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fsa.ad.ldap.LdapDirectoryService;
import com.telteno.fsa.ad.ldap.LdapException;
import com.telteno.fsa.ad.ldap.PlainTextCredentials;
import com.telteno.fspms.api.users.AdAccount;
import com.telteno.fspms.api.users.AdGroup;
import com.telteno.fspms.api.users.AdUser;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.api.users.UserService;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class GroupMemberAuthenticationManager {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final UserRepository userRepository;
    private final LdapDirectoryService ldapDirectoryService;
    private final DomainTreeRepository domainTreeRepository;

    public GroupMemberAuthenticationManager(UserRepository userRepository,
                                            LdapDirectoryService ldapDirectoryService,
                                            DomainTreeRepository domainTreeRepository) {
        this.userRepository = userRepository;
        this.ldapDirectoryService = ldapDirectoryService;
        this.domainTreeRepository = domainTreeRepository;
    }

    /**
     * Usernames that AdAccount does not accept as directory names return at once, leaving the
     * lookup to the normal authentication flow.
     */
    public void updateUserIfGroupMember(Authentication authentication) {
        String username = (String)authentication.getPrincipal();
        if (!AdAccount.isValidAdUsername(username)) {
            return;
        }
        User user = null;
        // The existence check runs first, so loadUserByUsername is only called for a known name
        // and an absent user stays null.
        if (userRepository.userExists(username)) {
            user = userRepository.loadUserByUsername(username);
        }
        // && binds tighter than ||, so the call happens only when no account exists or the account
        // is an AD user with a parent; other stored accounts are left unchanged.
        if (user == null || user.getType() == AccountType.AD_USER && ((AdUser) user).getParent() != null) {
            // The input username can be one of:
            // * group member without PM account (user is null)
            // * group member with PM account (user is found)
            // * child group member (without or with PM account)
            // So we want to update PM account or to create a new PM user account
            findAndCreateGroupMember(authentication, (AdUser) user);
        }
    }

    @VisibleForTesting
    void findAndCreateGroupMember(Authentication authentication, AdUser user) {
        String username = (String)authentication.getPrincipal();
        String domainName = AdAccount.resolveDomainName(username);
        // Groups are keyed by server address; servers are tried in turn, and the first that yields
        // a user with PM groups ends the search.
        Map<String, List<AdGroup>> serverToGroups = userRepository.getServerToGroupsByDomainName(domainName);
        for (Map.Entry<String, List<AdGroup>> entry : serverToGroups.entrySet().stream()
                .filter(e -> user == null || e.getKey().equals(user.getServerAddress())) // If there are several users with the same username from different servers - we get only from ad assigned to this user
                .collect(Collectors.toList())) {

            String serverName = entry.getKey();
            try {
                // The directory is queried as the user who is logging in, using the password they
                // typed.
                Credentials credentials = PlainTextCredentials.credentials(username,
                        ((String)authentication.getCredentials()).toCharArray());
                Account userCandidate = getUserCandidate(credentials, serverName, domainName);
                // No unique user on this server, so the next server is tried.
                if (userCandidate == null) {
                    continue;
                }
                Set<AdGroup> pmGroupsOfUser = getPmGroupsOfUser(domainName, entry.getValue(),
                        serverName, credentials, userCandidate);
                if (pmGroupsOfUser.isEmpty()) {
                    continue;
                }
                AdGroup mainGroup = computeMainPmGroup(pmGroupsOfUser);
                AdUser adAccount = AdUser.createGroupMember(new User(username),
                        userCandidate.getObjectGuid(), mainGroup);
                // A stored account keeps its id, which makes createOrUpdateGroupMember update it
                // instead of creating a new user.
                if (user != null) {
                    adAccount.setId(user.getId());
                }
                createOrUpdateGroupMember(adAccount);
                return;
            } catch (LdapException e) {
                // A failing server is logged and skipped; the method throws only after every
                // remaining server was skipped or failed.
                logger.warn(String.format("Failed to query groups from server \"%s\"", serverName), e);
            }
        }

        // Also reached when the domain has no servers or the filter leaves none.
        throw new UsernameNotFoundException(String.format("User name '%s' not found", username));
    }

    private Set<AdGroup> getPmGroupsOfUser(String domainName, List<AdGroup> pmAdGroups,
                                           String serverName, Credentials credentials,
                                           Account userCandidate) throws LdapException {

        // Finds the PM groups directly, by member DN or by the primary group SID (the primary
        // group is not listed in member), then walks parent groups if none match.
        AccountMapper accountMapper = new AccountMapper(domainName);
        List<Account> candidates = ldapDirectoryService.query(serverName, credentials,
                String.format("(&(objectCategory=group)(|(member=%s)(objectSid=%s)))",
                        escapeFilterValue(userCandidate.getDn()),
                        AccountMapper.getPrimaryGroupSidString(userCandidate)), accountMapper);
        Set<AdGroup> pmGroupsOfUser = getPmGroupsOfUser(pmAdGroups, candidates);
        // Seeded with the first-level groups so the walk below never visits them again.
        Set<String> visitedDns = new HashSet<>();
        candidates.forEach(a -> visitedDns.add(a.getDn()));

        // Walks up nested groups one level per query until some ancestor is a PM group or no
        // parent groups remain. Groups already visited are not walked again, so a cycle of
        // groups ends the walk.
        while (pmGroupsOfUser.isEmpty() && !candidates.isEmpty()) {
            List<Account> groupCandidates = ldapDirectoryService.query(serverName, credentials,
                    createParentSearchQuery(candidates), accountMapper);
            pmGroupsOfUser = getPmGroupsOfUser(pmAdGroups, groupCandidates);
            if (!pmGroupsOfUser.isEmpty()) {
                return pmGroupsOfUser;
            } else {
                // Set.add returns false for a DN seen before, so only new groups move on to the
                // next level.
                candidates = groupCandidates.stream()
                        .filter(a -> visitedDns.add(a.getDn()))
                        .collect(Collectors.toList());
            }
        }

        return pmGroupsOfUser;
    }

    private String createParentSearchQuery(List<Account> accounts) {
        if (accounts.isEmpty()) {
            throw new IllegalArgumentException("Empty account list for parent search");
        }
        // Builds an OR of member clauses over the escaped DNs; for DNs A and B the result is
        // (&(objectCategory=group)(|(member=A)(member=B))).
        StringBuilder query = new StringBuilder("(&(objectCategory=group)(|");
        if (accounts.size() == 1) {
            // A single account is appended again, so the OR always holds at least two member
            // clauses; this adds to the list passed in.
            accounts.add(accounts.get(0));
        }
        accounts.forEach((a) -> query.append(String.format("(member=%s)", escapeFilterValue(a.getDn()))));
        query.append("))");

        return query.toString();
    }

    @VisibleForTesting
    void createOrUpdateGroupMember(AdUser adUser) {
        // An id of -1 marks an account that is not stored yet.
        if (adUser.getId() == -1L) {
            userRepository.createUser(adUser);
        } else {
            userRepository.updateUserDetailsAndGroup(adUser);
        }
    }

    private Account getUserCandidate(Credentials credentials, String server, String domainName) throws LdapException {
        String username = credentials.getUsername();
        // Strips the domain and one separator character: with domainName "CORP" and username
        // "CORP\alice" this gives "alice".
        String plainUser = username.substring(domainName.length() + 1);
        List<Account> users = ldapDirectoryService.query(server, credentials,
                                                         String.format("(&(objectCategory=user)(sAMAccountName=%s))", escapeFilterValue(plainUser)),
                                                         new AccountMapper(domainName));
        // Zero or several matches both give null, which makes the caller skip this server.
        return users.size() == 1 ? users.get(0) : null;
    }

    /** Escapes the characters that have a special meaning in an LDAP search filter value. */
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Each special character becomes a backslash plus its two-digit hex code, so "a*b"
            // becomes "a\2ab".
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private Set<AdGroup> getPmGroupsOfUser(List<AdGroup> allPmGroups, List<Account> groupCandidates) {
        // A PM group matches when a single directory group has both the same GUID (candidate
        // lowercased, PM value as stored) and the same name with case ignored through uppercasing.
        return allPmGroups.stream()
                .filter(g -> {
                    return groupCandidates.stream().anyMatch(ld -> {
                        return Arrays.asList(StringUtils.toLowerCase(ld.getObjectGuid()),
                                StringUtils.toUpperCase(ld.getUsername())).equals(
                                Arrays.asList(g.getObjectGuid().getValue(),
                                        StringUtils.toUpperCase(g.getUsername()))
                        );
                    });
                })
                .collect(Collectors.toSet());
    }

    /**
     * Select 'main' group from given groups to which user will belong if it's user account will be created.
     * This must return repeatable result for the same list of groups.
     * Callers may be sure that the returned group is included in 'groupsOfUser' parameter
     */
    @VisibleForTesting
    AdGroup computeMainPmGroup(Set<AdGroup> groupsOfUser) {
        // ADMIN_ROLE groups take precedence; when there are none, every group competes.
        Set<AdGroup> valuableGroups = groupsOfUser.stream()
                .filter(g -> g.getAuthorities().equals(UserService.ADMIN_ROLE))
                .collect(Collectors.toSet());

        if (valuableGroups.isEmpty()) {  // There is no ADMIN groups
            valuableGroups = groupsOfUser;
        }

        if (valuableGroups.size() == 1) {
            return valuableGroups.iterator().next();
        } else {
            // With several groups, the domain whose path sorts first wins, then the lowest group
            // id in it. For paths "/root" and "/root/eu", "/root" wins because a prefix sorts
            // first; groups there with ids 7 and 3 give id 3. Taking minima makes the choice
            // independent of set iteration order.
            Map<Long, String> domainsWithPaths =
                    domainTreeRepository.getNodePaths(
                            valuableGroups.stream()
                            .map(User::getDomainId)
                            .collect(Collectors.toSet()), true);

            long domainId = domainsWithPaths.entrySet().stream()
                    .min(Comparator.comparing(Map.Entry::getValue))
                    .get()
                    .getKey();
            return valuableGroups.stream()
                    .filter(g -> g.getDomainId() == domainId)
                    .min(Comparator.comparingLong(User::getId))
                    .get();
        }
    }

}
