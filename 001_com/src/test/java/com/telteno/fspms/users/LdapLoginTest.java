package com.telteno.fspms.users;

import static com.telteno.fspms.service.adrules.TestDirectory.BASE_DN;
import static com.telteno.fspms.service.adrules.TestDirectory.URL;
import static com.telteno.fspms.service.adrules.TestDirectory.guid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telteno.fsa.ad.ldap.AccountType;
import com.telteno.fspms.api.users.AdAccount;
import com.telteno.fspms.api.users.AdGroup;
import com.telteno.fspms.api.users.AdUser;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.api.users.UserService;
import com.telteno.fspms.config.LdapSecurityConfig;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.adrules.AdServerContext;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.users.conf.UserPreferenceRepository;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Login of Active Directory users through the server's authentication manager (LdapSecurityConfig), binding to the
 * Samba AD domain controller of start-samba-ad.sh.
 */
class LdapLoginTest {

    private static final String GROUPS = "OU=Groups," + BASE_DN;
    private static final String PEOPLE = "OU=People," + BASE_DN;

    private AnnotationConfigApplicationContext context;
    private AuthenticationManager authenticationManager;
    private UserRepository userRepository;

    @Configuration
    @Import({UserPreferenceRepository.class, MigratingPasswordEncoder.class, GroupMemberAuthenticationManager.class,
            LdapSecurityConfig.class})
    static class LoginBeans {
        @Bean
        @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
        public UserRepository userRepository(SequenceRepository sequenceRepository,
                                             UserPreferenceRepository userPreferenceRepository,
                                             JdbcOperations jdbcOperations, PasswordEncoder passwordEncoder) {
            return new UserRepository(sequenceRepository, userPreferenceRepository, jdbcOperations, passwordEncoder);
        }
    }

    @BeforeEach
    void startServer() {
        context = AdServerContext.start(LoginBeans.class);
        authenticationManager = context.getBean(AuthenticationManager.class);
        userRepository = context.getBean(UserRepository.class);
    }

    @AfterEach
    void stopServer() {
        context.close();
    }

    @Test
    void memberOfANestedPmGroupLogsInAndGetsAnAccount() throws Exception {
        // jdoe is in Helpdesk, which is in PM Admins.
        addAccount(AdGroup.createAdGroup("EXAMPLE\\PM Admins", 1, URL, UserService.ADMIN_ROLE, guid("CN=PM Admins," + GROUPS)));

        Authentication authentication = login("EXAMPLE\\jdoe", "J0hn-Passw0rd");

        assertEquals(UserService.ADMIN_ROLE, Set.copyOf(authentication.getAuthorities()));
        AdUser account = (AdUser) inTransaction(() -> userRepository.loadUserByUsername("EXAMPLE\\jdoe"));
        assertEquals("EXAMPLE\\PM Admins", account.getParent().getUsername());
        assertEquals(guid("CN=John Doe," + PEOPLE), account.getObjectGuid().getValue());
        // The account is now known; the password is still checked against the directory.
        assertThrows(BadCredentialsException.class, () -> login("EXAMPLE\\jdoe", "wrong"));
        login("EXAMPLE\\jdoe", "J0hn-Passw0rd");
    }

    @Test
    void thePrimaryGroupCountsAsMembership() throws Exception {
        // PM Operators is rroe's primary group, which does not list rroe as a member.
        addAccount(AdGroup.createAdGroup("EXAMPLE\\PM Operators", 1, URL, UserService.HELPDESK_ROLE,
                guid("CN=PM Operators," + GROUPS)));

        assertEquals(UserService.HELPDESK_ROLE, Set.copyOf(login("EXAMPLE\\rroe", "R1chard-Passw0rd").getAuthorities()));
    }

    @Test
    void adUserAccountIsCheckedByBindAndObjectGuid() throws Exception {
        addAccount(AdAccount.createAdAccount("EXAMPLE\\mmajor", 1, URL, UserService.ADMIN_ROLE,
                guid("CN=Mary Major," + PEOPLE), AccountType.AD_USER));
        login("EXAMPLE\\mmajor", "M4ry-Passw0rd");
        assertThrows(BadCredentialsException.class, () -> login("EXAMPLE\\mmajor", "wrong"));

        // The AD account of the same name is another object than the one the account was made for.
        addAccount(AdAccount.createAdAccount("EXAMPLE\\jdoe", 1, URL, UserService.ADMIN_ROLE,
                UUID.randomUUID().toString(), AccountType.AD_USER));
        assertThrows(BadCredentialsException.class, () -> login("EXAMPLE\\jdoe", "J0hn-Passw0rd"));
    }

    @Test
    void loginIsRefusedWithoutAPmGroupOrAReachableServer() throws Exception {
        addAccount(AdGroup.createAdGroup("EXAMPLE\\PM Admins", 1, URL, UserService.ADMIN_ROLE, guid("CN=PM Admins," + GROUPS)));
        // mmajor is in no PM group; nobody is called nobody.
        assertThrows(BadCredentialsException.class, () -> login("EXAMPLE\\mmajor", "M4ry-Passw0rd"));
        assertThrows(BadCredentialsException.class, () -> login("EXAMPLE\\nobody", "M4ry-Passw0rd"));

        addAccount(AdGroup.createAdGroup("OTHER\\Admins", 1, "ldap://127.0.0.1:1", UserService.ADMIN_ROLE,
                UUID.randomUUID().toString()));
        assertThrows(BadCredentialsException.class, () -> login("OTHER\\jdoe", "J0hn-Passw0rd"));
    }

    private Authentication login(String username, String password) {
        return authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, password));
    }

    private void addAccount(User account) {
        inTransaction(() -> {
            userRepository.createUser(account);
            return null;
        });
    }

    private <T> T inTransaction(Supplier<T> work) {
        return context.getBean(DbOperations.class).getTransactionOperations().execute(status -> work.get());
    }
}
