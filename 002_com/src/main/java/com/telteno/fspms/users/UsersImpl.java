/*
 * Manages server users through direct SQL and Spring Security's UserDetailsManager. Create and
 * update write the users, user_passwords and authorities rows themselves, while delete, password
 * change, existence checks and lookups go through the manager. Each database step runs in a logged
 * transaction from the DbOperations transaction operations. Passwords are encoded before the
 * transaction starts. After delete, update and password change, the affected user's sessions in
 * the session registry are expired once the transaction has returned. A read-only flag maps to
 * HELPDESK_ROLE, and anything else to ADMIN_ROLE.
 */
package com.telteno.fspms.users;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.users.UserUtils;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.UserDetailsManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Accesses users in the Security Manager database.
 */
public final class UsersImpl implements Users {
    /**
     * Creates, updates and deletes users with passwords hashed by the server's password encoder, and
     * expires sessions when rights or passwords change.
     */
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final DbOperations dbOperations;
    private final UserDetailsManager userDetailsManager;
    private final PasswordEncoder passwordEncoder;
    private final SessionRegistry sessionRegistry;

    @Inject
    public UsersImpl(
        DbOperations dbOperations,
        UserDetailsManager userDetailsManager,
        PasswordEncoder passwordEncoder,
        SessionRegistry sessionRegistry
    ) {
        AssertUtils.checkParamIsNotNull(dbOperations);
        AssertUtils.checkParamIsNotNull(userDetailsManager);
        AssertUtils.checkParamIsNotNull(passwordEncoder);
        AssertUtils.checkParamIsNotNull(sessionRegistry);
        this.dbOperations = dbOperations;
        this.userDetailsManager = userDetailsManager;
        this.passwordEncoder = passwordEncoder;
        this.sessionRegistry = sessionRegistry;
    }

    /**
     * Runs once after injection and does nothing unless the system property "it" is exactly
     * "true".
     */
    @PostConstruct
    @Override
    public void initTestUsers() {
        if (isInIntegrationTests()) {
            // The built-in fspms account is left out of the count, so a database holding only that
            // account still counts as empty and gets the two defaults.
            int userCount = dbOperations.queryForObject("SELECT COUNT(*) FROM users WHERE username <> 'fspms'", Integer.class);
            if (userCount == 0) {
                // Both default accounts are created with readOnly false, so both receive
                // ADMIN_ROLE.
                createUser("user", "user", false);
                createUser("admin", "admin", false);
            }
        }
    }

    private boolean isInIntegrationTests() {
        return "true".equals(System.getProperty("it"));
    }

    public void createUser(final String userName, String password, boolean readOnly) {
        String encodedPassword = passwordEncoder.encode(password);

        // This object only carries the name, encoded password and authorities into
        // writePasswordAndAuthorities; its account flags are not written by that method.
        final User user = new User(userName, encodedPassword, true, true, true, true, getAuthorities(readOnly));
        dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "creating user", new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                // A new user gets an id from the user_id sequence and is placed in the root domain;
                // the password and authorities rows refer to that row, so it is inserted first.
                dbOperations.update("INSERT INTO users (id, domain_id, username, enabled) SELECT SEQ_NEXTVAL('user_id'), id, ?, TRUE " +
                        "FROM domain_tree WHERE parent_id IS NULL AND node_type = 'DOM'", userName);
                // Must follow the insert above: both password statements find the user's id by
                // username, so without the users row they would match nothing.
                writePasswordAndAuthorities(user);
                return null;
            }
        }));
    }

    /**
     * Removes user from database and invalidates all his active sessions
     */
    public void deleteUser(final String userName) {
        dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "deleting user", new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                // The manager performs the actual removal, inside the transaction.
                userDetailsManager.deleteUser(userName);
                return null;
            }
        }));
        // Sessions are expired only after the transaction has finished. The principal is rebuilt
        // from the name alone, because the deleted user's details can no longer be loaded.
        expireSessions(UserUtils.user(userName));
    }

    /**
     * This method updates user information, password, role.
     * It also expires all user sessions to prevent user whose rights were
     * changed from continuing using Security Manager without re-authentication.
     */
    public void updateUser(String userName, String password, boolean readOnly) {
        // When the update throws, expireSessions is never reached and existing sessions stay
        // active.
        User user = updateExistingUser(userName, password, getAuthorities(readOnly));
        expireSessions(user);
    }

    public void changePasswordForCurrentUser(final String oldPassword, String newPassword) {
        // The user is the one in the current authentication, so expiring that user's sessions
        // afterwards includes the caller's own sessions.
        String userName = AuthUtils.getAuthenticatedUserName();
        User user = UserUtils.user(userName);
        final String encodedNewPassword = passwordEncoder.encode(newPassword);
        dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "change current user password", new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                // The manager receives the old password as given and the new one already encoded.
                userDetailsManager.changePassword(oldPassword, encodedNewPassword);
                return null;
            }
        }));
        expireSessions(user);
    }

    public boolean userExists(final String userName) {
        return (Boolean) dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "checking user existence", new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) {
                // The existence check is delegated to the manager, run inside a logged
                // transaction.
                return userDetailsManager.userExists(userName);
            }
        }));
    }

    public List<User> getUsers() {
        return (List<User>) dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "enumerating users", new TransactionCallback<List<User>>() {
            @Override
            public List<User> doInTransaction(TransactionStatus status) {
                // Because of the inner join, a user with no authorities row is not listed, and a
                // user with several rows is listed once per row. The built-in account is left out
                // by its id.
                return dbOperations.query("SELECT users.username, enabled, authority FROM users " +
                        "JOIN authorities ON users.username = authorities.username " +
                        "WHERE users.id != ?", new RowMapper<User>() {
                    @Override
                    public User mapRow(ResultSet rs, int rowNum) throws SQLException {
                        String auth = rs.getString("authority");
                        // Any authority other than ROLE_ADMIN is reported as HELPDESK_ROLE.
                        Set<GrantedAuthority> authorities = (auth.equals("ROLE_ADMIN")) ? ADMIN_ROLE : HELPDESK_ROLE;
                        return new User(rs.getString("username"), "", rs.getBoolean("enabled"), true, true, true, authorities);
                    }
                }, BuiltinUser.FSPMS.getUserId());
            }
        }));
    }

    public User getUserProperties(final String userName) {
        return (User) dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "getting user properties", new TransactionCallback<User>() {
            @Override
            public User doInTransaction(TransactionStatus status) {
                UserDetails userDetails = userDetailsManager.loadUserByUsername(userName);
                // The account flags and authorities are copied, but no password hash is put into
                // the returned user.
                return new User(userDetails.getUsername(), "", userDetails.isEnabled(),
                        userDetails.isAccountNonExpired(), userDetails.isCredentialsNonExpired(),
                        userDetails.isAccountNonLocked(), userDetails.getAuthorities());
            }
        }));
    }

    public boolean isReadOnlyUser(String userName) {
        User userProps = getUserProperties(userName);
        // A user counts as read-only unless its authorities equal ADMIN_ROLE exactly. A null
        // result also counts as read-only.
        return userProps == null ? true : (!userProps.getAuthorities().equals(ADMIN_ROLE));
    }

    private Set<GrantedAuthority> getAuthorities(boolean isReadOnly) {
        return isReadOnly ? HELPDESK_ROLE : ADMIN_ROLE;
    }

    /**
     * The server keeps the encoded password in user_passwords, keyed by the user's id, and the
     * authorities by username; both are replaced here.
     */
    private void writePasswordAndAuthorities(User user) {
        // The delete then insert replaces any earlier password row. Both look up the user's id by
        // username at the time they run.
        dbOperations.update("DELETE FROM user_passwords WHERE user_id = (SELECT id FROM users WHERE username = ?)", user.getUsername());
        dbOperations.update("INSERT INTO user_passwords (user_id, password) SELECT id, ? FROM users WHERE username = ?",
                user.getPassword(), user.getUsername());
        dbOperations.update("DELETE FROM authorities WHERE username = ?", user.getUsername());
        // One authorities row is written per granted authority, after the old rows for that name
        // have been removed.
        for (GrantedAuthority authority : user.getAuthorities())
            dbOperations.update("INSERT INTO authorities (username, authority) VALUES (?, ?)", user.getUsername(), authority.getAuthority());
    }

    private void expireSessions(User principal) {
        // The false argument leaves out sessions that are already marked expired, so only live
        // sessions are expired.
        List<SessionInformation> activeSessions = sessionRegistry.getAllSessions(principal, false);
        for (SessionInformation sessionInformation : activeSessions) {
            sessionInformation.expireNow();
        }
    }

    private User updateExistingUser(
        final String userName,
        String plainPassword,
        Collection<GrantedAuthority> authorities
    ) {
        // The plain password is encoded before the transaction starts, as createUser also does.
        String encodedPassword = passwordEncoder.encode(plainPassword);

        final User user = new User(userName, encodedPassword, true, true, true, true, authorities);
        dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "updating user", new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                // The updated account is enabled again, as the user built above says.
                dbOperations.update("UPDATE users SET enabled = TRUE WHERE username = ?", userName);
                // Replaces the stored password and authorities with the new values in the same
                // transaction as the enable step.
                writePasswordAndAuthorities(user);
                return null;
            }
        }));
        // The returned user serves as the principal when updateUser looks up the sessions to
        // expire.
        return user;
    }
}
