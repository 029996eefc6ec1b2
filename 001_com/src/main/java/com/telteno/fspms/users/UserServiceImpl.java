/*
 * Implements user account operations on top of UserRepository. After deletions, detail updates,
 * password changes and account resets, it publishes a UserSessionExpiredEvent so that
 * UserSessionExpiredEventListener expires that user's sessions. Passwords are encoded with the
 * PasswordEncoder before they reach the repository, and changePassword first re-authenticates with
 * the old password. Session refresh events feed last-seen times into a reactor, which coalesces
 * them and writes them through the repository. The event publisher and the reactor arrive through
 * setters, and both must be set before the methods that use them run.
 */
package com.telteno.fspms.users;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.security.ScramblingKt;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.session.SessionRefreshedEvent;
import com.telteno.fspms.api.users.AdUser;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.api.users.UserService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.utils.TimeUpdate;
import com.telteno.fspms.utils.reactive.Reactor;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class UserServiceImpl implements UserService, ApplicationEventPublisherAware {
    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final TimeSource timeSource;
    private final AuthenticationManager authenticationManager;
    /**
     * Null until setUserLastSeenReactor runs, so updateUserLastSeen depends on that setter having
     * been called first.
     */
    private Reactor<TimeUpdate> userLastSeenReactor;
    /**
     * Spring injects this through ApplicationEventPublisherAware, and expireSessions relies on it
     * for every session expiry.
     */
    private ApplicationEventPublisher eventPublisher;

    public UserServiceImpl(UserRepository userRepository, PasswordEncoder passwordEncoder, TimeSource timeSource,
            AuthenticationManager authenticationManager) {
        this.userRepository = Objects.requireNonNull(userRepository);
        this.passwordEncoder = Objects.requireNonNull(passwordEncoder);
        this.timeSource = Objects.requireNonNull(timeSource);
        // Only changePassword uses it, to check the old password.
        this.authenticationManager = authenticationManager;
    }

    @Override
    public void createUser(UserDetails userDetails) {
        // Only User instances are accepted, and any other UserDetails implementation fails the
        // cast with ClassCastException.
        final User user = (User) userDetails;
        userRepository.createUser(user);
    }

    @Override
    public void deleteUser(String userName) {
        // The repository reports every user name it removed, which may be more than one. Sessions
        // are expired for each name through a principal that carries just that name.
        final List<String> deletedUsersNames = userRepository.doDeleteUser(userName);
        for (String name : deletedUsersNames) {
            expireSessions(new User(name));
        }
    }

    @Override
    public void updateUser(UserDetails userDetails) {
        userRepository.updateUserDetailsAndGroup(userDetails);
        // Expiring after the update ends sessions that still hold the old details or authorities.
        expireSessions(userDetails);
    }

    @Override
    public void changeLanguage(Language language) {
        final String userName = AuthUtils.getAuthenticatedUserName();
        // A null language is stored as a null language code.
        final String languageCode = language != null ? language.getLanguageCode() : null;
        userRepository.updateUserLanguage(userName, languageCode);
    }

    /**
     * Changes users password.
     */
    @Override
    public void changePassword(String oldPasswordScrambled, String newPasswordScrambled) {
        // Both passwords may arrive scrambled, and they are turned back into plain text before
        // encoding and authentication.
        final String oldPassword = ScramblingKt.unscrambleIfNeeded(oldPasswordScrambled);
        final String newPassword = ScramblingKt.unscrambleIfNeeded(newPasswordScrambled);
        final User authenticatedUser = getAuthenticatedUser();

        // to be used to expire the old user's session
        final User cleanUser = new User(authenticatedUser.getId(), authenticatedUser.getUsername(),
                authenticatedUser.getDomainId(), authenticatedUser.hasRootDomainAccess(), "",
                AuthorityUtils.NO_AUTHORITIES, authenticatedUser.getLanguage(), authenticatedUser.getLastSeenTime());
        // The new password is encoded before the check, and only the encoded form is passed to the
        // repository.
        final String encodedNewPassword = passwordEncoder.encode(newPassword);
        // authenticate throws an AuthenticationException if the old password does not match. That
        // stops the method before the repository changes anything or any session is expired.
        authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(authenticatedUser.getUsername(), oldPassword));

        // The repository receives the plain old password alongside the encoded new one.
        userRepository.changePassword(oldPassword, encodedNewPassword);
        // cleanUser has an empty password and no authorities, because only its identity fields are
        // needed to find the sessions to expire.
        expireSessions(cleanUser);
    }

    @Override
    public void resetUserAccount(String userName, long domainId, String newPassword,
            Collection<? extends GrantedAuthority> authorities) {

        // Blank user names and passwords are rejected, and authorities are validated, before any
        // encoding or lookup.
        AssertUtils.checkParam(!StringUtils.isBlank(userName));
        AssertUtils.checkParam(!StringUtils.isBlank(newPassword));
        UserRepository.validateAuthorities(authorities);

        final String encodedPassword = passwordEncoder.encode(newPassword);
        final User user = new User(userName, domainId, newPassword, (Collection) authorities);
        // An existing account is reset in place by its id with the encoded password, and a missing
        // one is created instead.
        final Optional<Long> exists = userRepository.getUserIdIfExists(userName);
        if (exists.isPresent()) {
            userRepository.resetUserAccount(exists.get(), user, domainId, encodedPassword);
        } else {
            createUser(user);
        }
        // Sessions are expired on both branches, so a reset always logs the account out.
        expireSessions(user);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean userExists(String userName) {
        return userRepository.userExists(userName);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean adUserExists(String userName, String objectGuid) {
        return userRepository.adUserExists(userName, objectGuid);
    }

    @Override
    @Transactional(readOnly = true)
    public List<User> getUsers() {
        return userRepository.getUsers();
    }

    @Override
    @Transactional(readOnly = true)
    public List<AdUser> getGroupMembers(long groupId) {
        return userRepository.getGroupMembers(groupId);
    }

    @Override
    @Transactional(readOnly = true)
    public User loadUserByUsername(String username) throws UsernameNotFoundException {
        return userRepository.loadUserByUsername(username);
    }

    @Override
    public User getAuthenticatedUser() {
        // Optional.get throws NoSuchElementException when there is no authenticated user.
        return (User) AuthUtils.getAuthenticatedUser().get();
    }

    public void updateUserLastSeen(SessionRefreshedEvent event) {
        // The session principal is cast to User, so any other principal type fails here.
        final String username = ((User) event.getPrincipal()).getUsername();
        // Each session refresh emits one timestamped update keyed by user name, and the reactor
        // decides when it is written.
        userLastSeenReactor.emit(new TimeUpdate(username, timeSource.getTime()));
    }

    public void setUserLastSeenReactor(Reactor<TimeUpdate> userLastSeenReactor) {
        // Sets up the pipeline. Updates are coalesced so that only the latest time per update is
        // kept, the survivors are written through userRepository.updateLastSeenTime, and
        // backpressured updates go to timeUpdateBackpressured.
        this.userLastSeenReactor = userLastSeenReactor;
        // ingest
        userLastSeenReactor.coalesceKeepingGreatest(Comparator.comparing(TimeUpdate::getTime));
        // consume
        userLastSeenReactor.process(userRepository::updateLastSeenTime);
        userLastSeenReactor.onBackpressure(this::timeUpdateBackpressured);
    }

    /**
     * A backpressured update is only logged at debug level here.
     */
    private void timeUpdateBackpressured(TimeUpdate timeUpdate, Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("Last seen time update for user='{}' was backpressured", timeUpdate.getId());
        }
    }

    /**
     * The listener looks up this principal in the SessionRegistry and expires its sessions.
     */
    private void expireSessions(final UserDetails principal) {
        eventPublisher.publishEvent(new UserSessionExpiredEvent(principal));
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }
}
