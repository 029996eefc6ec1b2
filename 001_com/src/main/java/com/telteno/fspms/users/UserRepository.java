/*
 * Keeps console user accounts in JDBC tables and extends Spring Security's JdbcUserDetailsManager,
 * so the inherited loadUserByUsername path runs through the user query and details factory
 * overridden here. Each account type has an AccountDataUpdater that writes type-specific rows
 * after the shared users and authorities rows are written. Role or domain changes and deletions
 * are refused when they would leave no other enabled root-domain admin. The class-level MANDATORY
 * propagation makes each call through the Spring proxy require a transaction that is already open.
 */
package com.telteno.fspms.users;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.SimpleJdbcBatchUpdater;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.EntityKt;
import com.telteno.fsa.ad.ldap.AccountType;
import com.telteno.fspms.api.users.AdAccount;
import com.telteno.fspms.api.users.AdGroup;
import com.telteno.fspms.api.users.AdUser;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.api.users.LastRootAdminDeletionException;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.api.users.UserService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.users.conf.UserPreferenceRepository;
import com.telteno.fspms.users.userdata.AccountDataUpdater;
import com.telteno.fspms.users.userdata.AdAccountDataUpdater;
import com.telteno.fspms.users.userdata.AdUserDataUpdater;
import com.telteno.fspms.users.userdata.BuiltInUserDataUpdater;
import com.telteno.fspms.utils.TimeUpdate;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.JdbcUserDetailsManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.MANDATORY)
public class UserRepository extends JdbcUserDetailsManager {

    /**
     * Finds the password row through a subquery on the username, so the arguments are the encoded
     * password first and then the username. Both the inherited changePassword path (installed
     * through setChangePasswordSql) and updateUserPassword use it, and accounts without a
     * user_passwords row are left unchanged.
     */
    private static final String CHANGE_PASSWORD_QUERY = "UPDATE user_passwords SET password = ? WHERE user_id IN (SELECT id FROM users WHERE username = ?)";

    private final SequenceRepository sequenceRepository;
    private final UserPreferenceRepository userPreferenceRepository;
    /**
     * Built once in the constructor and keyed by account type. createUser and
     * updateUserDetailsAndGroup pick the updater by user.getType(), and a type outside the three
     * keys yields null.
     */
    private final Map<AccountType, AccountDataUpdater> userDataUpdaters;
    /**
     * The same object is installed as the inherited JdbcTemplate, so the inherited queries and the
     * ones here share one connection source.
     */
    private final JdbcOperations dbOperations;

    @VisibleForTesting
    public static Optional<User> queryUser(JdbcOperations jdbcOperations, String username) {
        // The LEFT JOIN keeps users that have no user_passwords row, and their password comes back
        // null. has_root_domain_access is true when the user's domain node is a 'DOM' node with no
        // parent. Authorities are left empty here; createUserDetails adds them later on the
        // inherited load path.
        return jdbcOperations.query("SELECT id, username, domain_id, (SELECT EXISTS(SELECT 1 FROM domain_tree "
                        + "WHERE users.domain_id = domain_tree.id AND domain_tree.parent_id IS NULL AND domain_tree.node_type = 'DOM')) AS has_root_domain_access, password, language, last_seen "
                        + "FROM users LEFT JOIN user_passwords ON users.id = user_passwords.user_id WHERE username = ?",
                (rs, rowNum) -> {
                    long id = rs.getLong(1);
                    String dbUsername = rs.getString(2);
                    long domainId = rs.getLong(3);
                    boolean hasRootDomainAccess = rs.getBoolean(4);
                    String password = rs.getString(5);
                    Language language = Language.getLanguageByLanguageCode(rs.getString(6));
                    // Reading with getObject keeps SQL NULL as null, where getLong would turn it
                    // into 0; a non-null value is taken as epoch milliseconds.
                    Long lastSeen = (Long) rs.getObject(7);
                    return new User(id, dbUsername, domainId, hasRootDomainAccess, password, AuthorityUtils.NO_AUTHORITIES, language,
                            lastSeen == null ? null : Instant.ofEpochMilli(lastSeen));
                }, username).stream().findAny();
    }

    static void validateUserDetails(UserDetails user) {
        AssertUtils.checkParam(!StringUtils.isBlank(user.getUsername()));
        validateAuthorities(user.getAuthorities());
    }

    static void validateAuthorities(Collection<? extends GrantedAuthority> authorities) {
        Objects.requireNonNull(authorities);
        // The whole collection must equal one of the two role sets, so an empty set or a mix of
        // both roles is rejected. The loop below then checks each element for null and a blank
        // name.
        AssertUtils.checkParam(authorities.equals(UserService.ADMIN_ROLE) || authorities.equals(UserService.HELPDESK_ROLE),
                "Allowed authorities are only ROLE_ADMIN and ROLE_HELPDESK");
        for (GrantedAuthority authority : authorities) {
            Objects.requireNonNull(authority);
            AssertUtils.checkParam(!StringUtils.isBlank(authority.getAuthority()));
        }
    }

    public UserRepository(SequenceRepository sequenceRepository, UserPreferenceRepository userPreferenceRepository,
                          JdbcOperations jdbcOperations, PasswordEncoder passwordEncoder) {

        this.sequenceRepository = sequenceRepository;
        this.userPreferenceRepository = userPreferenceRepository;
        this.dbOperations = jdbcOperations;
        // The cast means the injected JdbcOperations must really be a JdbcTemplate, or
        // construction fails with ClassCastException.
        setJdbcTemplate((JdbcTemplate) jdbcOperations);
        setChangePasswordSql(CHANGE_PASSWORD_QUERY);

        AdAccountDataUpdater adUpdater = new AdAccountDataUpdater(jdbcOperations);
        this.userDataUpdaters = ImmutableMap.of(
                AccountType.BUILT_IN_USER, new BuiltInUserDataUpdater(passwordEncoder, jdbcOperations),
                AccountType.AD_USER, new AdUserDataUpdater(jdbcOperations, this),
                AccountType.AD_GROUP, adUpdater
        );
    }

    public void createUser(UserDetails userDetails) {
        User user = (User) userDetails;
        validateUserDetails(user);
        // The id always comes from the USER_ID sequence, replacing any id the caller set. The
        // type-specific data and preferences written below use this id.
        user.setId(sequenceRepository.next(SequenceRepository.Sequence.USER_ID));

        AccountDataUpdater accountDataUpdater = userDataUpdaters.get(user.getType());
        // Type-specific cleanup runs before the users row is inserted. The authorities, type data
        // and default preferences all follow that insert.
        accountDataUpdater.cleanupData(user);
        dbOperations.update("INSERT INTO users (id, domain_id, username, enabled) VALUES (?, ?, ?, ?)",
                user.getId(), user.getDomainId(), user.getUsername(), user.isEnabled());
        insertUserAuthorities(userDetails);
        accountDataUpdater.insertData(user);
        userPreferenceRepository.insertDefaultPreferencesFor(user);
    }

    private boolean rootAdminsExistExceptThis(String username) {
        // Counts enabled users other than the given name who hold ROLE_ADMIN in a root 'DOM'
        // domain. Because the join to user_passwords is inner, only accounts with a password row
        // are counted. For example, with root admins A and B, passing A counts B, giving 1 and so
        // true.
        int numberOfRootAdminsAfterDeletion = JdbcUtils.queryForInt(
                dbOperations,
                "SELECT COUNT(*) FROM users " +
                        "JOIN authorities ON users.username = authorities.username " +
                        "JOIN domain_tree ON domain_tree.id = users.domain_id " +
                        "JOIN user_passwords ON users.id = user_passwords.user_id " +
                        "WHERE users.username <> ? " +
                        "AND authorities.authority = ? " +
                        "AND domain_tree.parent_id IS NULL AND domain_tree.node_type = 'DOM' " +
                        "AND users.enabled = TRUE",
                username,
                "ROLE_ADMIN"
        );
        return numberOfRootAdminsAfterDeletion > 0;
    }

    /* Makes the inherited authority lookup callable from this package. */
    @Override
    protected List<GrantedAuthority> loadUserAuthorities(String username) {
        return super.loadUserAuthorities(username);
    }

    private Boolean isRootDomainUser(String userName) {
        // EXISTS returns false rather than failing when the username has no row.
        return dbOperations.queryForObject(
                "SELECT EXISTS (SELECT domain_tree.id FROM domain_tree" +
                        " JOIN users ON domain_tree.id = users.domain_id WHERE users.username = ?" +
                        " AND domain_tree.parent_id IS NULL AND domain_tree.node_type = 'DOM')",
                Boolean.class, userName);
    }

    private void insertUserAuthorities(UserDetails user) {
        for (GrantedAuthority auth : user.getAuthorities()) {
            dbOperations.update(
                    "insert into authorities (username, authority) values (?,?)",
                    user.getUsername(), auth.getAuthority());
        }
    }

    public void updateUser(UserDetails userDetails) {
        User user = (User) userDetails;
        // Only domain_id changes. The row must match both id and username, so a renamed or unknown
        // user updates 0 rows and raises the exception below before any authorities are touched.
        int rowsAffected = dbOperations.update("UPDATE users SET domain_id = ? WHERE id = ? AND username = ?",
                user.getDomainId(), user.getId(), user.getUsername());
        if (rowsAffected < 1) {
            throw new RuntimeException(String.format("No user with name '%s' and id = '%d'", user.getUsername(), user.getId()));
        }
        // Authorities are replaced as a whole: every row for the username is deleted and the
        // user's current set is inserted again.
        dbOperations.update("delete from authorities where username = ?",
                user.getUsername());
        insertUserAuthorities(user);
    }

    public void updateUserLanguage(String userName, String languageCode) {
        dbOperations.update("UPDATE users SET language = ? WHERE username = ?", languageCode, userName);
    }

    public Optional<Long> getUserIdIfExists(String userName) {
        return JdbcUtils.queryForOptional(dbOperations, "SELECT id FROM users WHERE username = ?", Long.class, userName);
    }

    /**
     * Re-enables the account and sets its domain and password by id, but authorities are keyed by
     * user.getUsername(). The passed user must therefore carry the same username as the row with
     * userId. With no user_passwords row, the password update changes nothing.
     */
    public void resetUserAccount(Long userId, User user, long domainId, String encodedPassword) {
        dbOperations.update("UPDATE users SET domain_id = ?, enabled = ? WHERE id = ?", domainId, true, userId);
        dbOperations.update("UPDATE user_passwords SET password = ? WHERE user_id = ?", encodedPassword, userId);
        dbOperations.update("delete from authorities where username = ?", user.getUsername());
        insertUserAuthorities(user);
    }

    /**
     * Builds an extra WHERE fragment that keeps only domain_tree rows whose node_path starts with
     * the authenticated user's node path. A blank path adds no restriction. The path goes straight
     * into the SQL text rather than being passed as a bind parameter.
     */
    private String getAuthenticatedUserNodePathFilter() {
        String authUserNodePath = AuthUtils.getAuthenticatedUserNodePath(dbOperations);
        if (!StringUtils.isBlank(authUserNodePath)) {
            return " AND node_path LIKE '" + authUserNodePath + "%' ";
        }
        return "";
    }

    public boolean userExists(String userName) {
        String authenticatedUserNodePathFilter = getAuthenticatedUserNodePathFilter();
        List<Long> userIds = dbOperations.queryForList("SELECT users.id FROM users " +
                        "JOIN domain_tree ON domain_tree.id = users.domain_id " +
                        "WHERE username = ? " + authenticatedUserNodePathFilter,
                Long.class, userName);
        // Users outside the caller's subtree do not count. Zero matches gives false, one gives
        // true, and two or more raise an exception instead of picking one.
        if (userIds.size() > 1) {
            throw new IncorrectResultSizeDataAccessException("More than one user found with name '" + userName + "'", 1);
        }
        return userIds.size() == 1;
    }

    public void updateUserPassword(String newEncodedPassword, String userName) {
        dbOperations.update(CHANGE_PASSWORD_QUERY, newEncodedPassword, userName);
    }

    public void updateLastSeenTime(List<TimeUpdate> lastSeenTimeUpdates) {
        // Each TimeUpdate adds one batch entry: its time becomes last_seen and its id is matched
        // against username. All entries are sent together in batchUpdate.
        JdbcBatchUpdater updater = new SimpleJdbcBatchUpdater(dbOperations, "UPDATE users SET last_seen = ? WHERE username = ?");
        lastSeenTimeUpdates.forEach(lastRequestTimeUpdate -> updater.addArgs(
                lastRequestTimeUpdate.getTime(), lastRequestTimeUpdate.getId()));
        updater.batchUpdate();
    }

    @Override
    protected UserDetails createUserDetails(String username, UserDetails userFromUserQuery, List<GrantedAuthority> combinedAuthorities) {
        // Combines the row built by queryUser with the authorities the parent class loaded,
        // because queryUser always returns an empty authority list.
        User user = (User) userFromUserQuery;
        return new User(user.getId(), user.getUsername(), user.getDomainId(), user.hasRootDomainAccess(), user.getPassword(),
                combinedAuthorities, user.getLanguage(), user.getLastSeenTime());
    }

    public void updateUserDetailsAndGroup(UserDetails userDetails) {
        User user = (User) userDetails;

        // Compares the stored authorities, loaded as a list, with ADMIN_ROLE copied into a list,
        // so the user counts as a root admin only when those lists match exactly.
        boolean wasRootAdmin = isRootDomainUser(userDetails.getUsername()) && loadUserAuthorities(user.getUsername()).equals(new ArrayList<>(UserService.ADMIN_ROLE));
        // Refuses the update only when all three hold: the user was a root admin, the change takes
        // away root-domain access or the exact admin role, and no other root admin remains. For
        // example, moving the only root admin to a subdomain throws.
        if (wasRootAdmin && (!user.hasRootDomainAccess() || !user.getAuthorities().equals(UserService.ADMIN_ROLE)) && !rootAdminsExistExceptThis(user.getUsername())) {
            throw new LastRootAdminDeletionException();
        }

        // The last-admin check reads the stored state before any write, and validation also runs
        // before updateUser changes rows.
        validateAuthorities(user.getAuthorities());
        updateUser(user);
        userDataUpdaters.get(user.getType()).updateData(user);
    }

    public List<String> doDeleteUser(String username) {
        // Looks up the accounts whose parent_id points at this name's id; only a group has such
        // members.
        List<String> groupMembers = getGroupMembersIfGroup(username);
        // The last-admin guard runs only when no members were found. It checks root-domain
        // membership but not the role, so a root-domain helpdesk user is also refused when no
        // other root admin remains.
        if (groupMembers.isEmpty() && isRootDomainUser(username) && !rootAdminsExistExceptThis(username)) {
            throw new LastRootAdminDeletionException();
        }
        // Members are deleted first, then the named account. The returned list starts with the
        // name and is followed by the members, for example [G, m1, m2].
        for (String groupMember : groupMembers) {
            deleteUser(groupMember);
        }
        deleteUser(username);
        List<String> deletedUsersNames = new ArrayList<>();
        deletedUsersNames.add(username);
        deletedUsersNames.addAll(groupMembers);
        return deletedUsersNames;
    }

    private List<String> getGroupMembersIfGroup(String username) {
        List<String> groupMembers = dbOperations.queryForList("SELECT username FROM users u JOIN active_directory_accounts a" +
                        " ON u.id = a.user_id WHERE parent_id IN (SELECT id FROM users WHERE username = ?)",
                String.class, username);
        return groupMembers;
    }

    public List<AdUser> getGroupMembers(long groupId) {
        // Each member is built with hasRootDomainAccess false, an empty password and an AD_USER
        // account with no server and an empty guid. Any authority other than ROLE_ADMIN maps to
        // the helpdesk role. A user with several authority rows appears once per row.
        return dbOperations.query(
                "SELECT users.id, users.username, domain_id, authority, language, last_seen FROM users " +
                        "JOIN authorities ON users.username = authorities.username " +
                        "JOIN domain_tree ON domain_tree.id = users.domain_id " +
                        "JOIN active_directory_accounts ad ON users.id = ad.user_id " +
                        "WHERE ad.parent_id IS NOT NULL AND ad.parent_id = ?",
                (rs, rowNum) -> {
                    String auth = rs.getString("authority");
                    Set<GrantedAuthority> authorities = auth.equals("ROLE_ADMIN") ? UserService.ADMIN_ROLE : UserService.HELPDESK_ROLE;
                    Language language = Language.getLanguageByLanguageCode(rs.getString("language"));
                    Long lastSeen = (Long) rs.getObject("last_seen");
                    User user = new User(rs.getLong(1), rs.getString("username"), rs.getLong("domain_id"), false, "", authorities, language,
                            lastSeen == null ? null : Instant.ofEpochMilli(lastSeen));
                    return (AdUser) AdAccount.createAdAccount(user, null, "", AccountType.AD_USER);
                }, groupId);
    }

    @Override
    protected List<UserDetails> loadUsersByUsername(String username) {
        // Returns zero or one element; the parent class turns an empty list into
        // UsernameNotFoundException.
        return queryUser(dbOperations, username)
                .map(Collections::<UserDetails>singletonList)
                .orElse(Collections.emptyList());
    }

    @Override
    public User loadUserByUsername(String username) throws UsernameNotFoundException {
        User user = (User) super.loadUserByUsername(username);
        // A non-empty password marks a built-in account, which is returned as loaded. Any other
        // account is rebuilt from its active_directory_accounts row, and queryForObject fails if
        // that row is missing.
        if (!user.getPassword().isEmpty()) {
            return user;
        }

        return dbOperations.queryForObject(
                "SELECT s.server_address, u.object_guid, u.account_type, (SELECT username FROM users WHERE id = u.parent_id) AS parent_name " +
                        "FROM active_directory_accounts u " +
                        "JOIN active_directory_servers s ON u.server_id = s.id " +
                        "WHERE user_id = ?",
                (rs, rowNum) -> {
                    String parentName = rs.getString(4);
                    String server = rs.getString(1);
                    String guid = rs.getString(2);
                    // With no parent, the account type comes from the row. With a parent, the user
                    // becomes a group member and the parent group is loaded recursively through
                    // this same method.
                    return parentName == null
                            ? (User) AdAccount.createAdAccount(user, server, guid, EntityKt.resolveEnum(rs.getString(3), AccountType.class))
                            : (User) AdUser.createGroupMember(user, guid, (AdGroup) loadUserByUsername(parentName));
                }, user.getId());
    }

    public Map<String, List<AdGroup>> getServerToGroupsByDomainName(String domainName) {
        final Map<String, List<AdGroup>> result = new HashMap<>();
        // The Java literal appends two backslash characters to the uppercased domain name, and the
        // SQL then adds '%'. For domain "corp" this matches AD group names that begin with CORP
        // followed by that separator.
        List<String> allGroups = dbOperations.queryForList("SELECT u.username FROM users u " +
                        "JOIN active_directory_accounts ad ON u.id = ad.user_id " +
                        "WHERE ad.account_type = ? AND u.username LIKE UPPER(CONCAT(?, '%'))",
                String.class, AccountType.AD_GROUP.getId(),
                com.telteno.common.lang.StringUtils.toUpperCase(domainName) + "\\\\");
        // Each group is fully reloaded through loadUserByUsername, which supplies its server
        // address. Groups are then collected into lists keyed by that address.
        allGroups.forEach(groupName -> {
            AdGroup group = (AdGroup) loadUserByUsername(groupName);
            result.computeIfAbsent(group.getServerAddress(), s -> new ArrayList<>()).add(group);
        });
        return result;
    }

    public List<User> getUsers() {
        String authenticatedUserNodePathFilter = getAuthenticatedUserNodePathFilter();
        // Leaves out the built-in FSPMS account and any AD group member (parent_id set), and
        // applies the caller's subtree filter. A row with no AD account keeps its plain User form.
        return dbOperations.query(
                "SELECT users.id, users.username, domain_id, authority, language, account_type, last_seen FROM users " +
                        "JOIN authorities ON users.username = authorities.username " +
                        "JOIN domain_tree ON domain_tree.id = users.domain_id " +
                        "LEFT JOIN active_directory_accounts ad ON users.id = ad.user_id " +
                        "WHERE users.id != ? AND ad.parent_id IS NULL " + authenticatedUserNodePathFilter,
                (rs, rowNum) -> {
                    String auth = rs.getString("authority");
                    Set<GrantedAuthority> authorities = auth.equals("ROLE_ADMIN") ? UserService.ADMIN_ROLE : UserService.HELPDESK_ROLE;
                    Language language = Language.getLanguageByLanguageCode(rs.getString("language"));
                    Long lastSeen = (Long) rs.getObject("last_seen");
                    User user = new User(rs.getLong(1), rs.getString("username"), rs.getLong("domain_id"), false, "", authorities, language,
                            lastSeen == null ? null : Instant.ofEpochMilli(lastSeen));
                    String type = rs.getString("account_type");
                    return type == null ? user : (User) AdAccount.createAdAccount(user, null, "", EntityKt.resolveEnum(type, AccountType.class));
                }, BuiltinUser.FSPMS.getUserId());
    }

    public boolean adUserExists(String userName, String objectGuid) {
        boolean usernameExists = userExists(userName);
        // IFNULL turns a null parent into -1, so -1 marks a top-level AD account and an empty
        // Optional means the guid is unknown.
        final Optional<Long> parentId = JdbcUtils.queryForOptional(dbOperations, "SELECT IFNULL(parent_id, -1) FROM active_directory_accounts WHERE object_guid = ?",
                Long.class, objectGuid);
        // If the username is visible, the result is true unless the guid belongs to a group
        // member. If it is not visible, the result is true only when the guid is a known top-level
        // account. For example, an unknown name with a guid whose parent_id is 7 gives false.
        if (usernameExists) {
            return !parentId.isPresent() || parentId.get() == -1;
        } else {
            return parentId.isPresent() && parentId.get() == -1;
        }
    }
}
