package com.telteno.fspms.web;

import com.telteno.commons.java.spring.session.SessionTerminationFilter;
import com.telteno.fspms.security.LoginDialogEntryPoint;
import com.telteno.fspms.users.UserServiceImpl;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import javax.inject.Inject;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.PortMapperImpl;
import org.springframework.security.web.PortResolver;
import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy;
import org.springframework.security.web.authentication.session.RegisterSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.session.ConcurrentSessionFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;

@EnableWebSecurity
@Configuration
@Order(1)
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

  /**
   * One registry is handed to the concurrency check, the register step and the termination filter,
   * so all three work on the same set of sessions.
   */
  private SessionRegistry sessionRegistry;

  private AuthenticationManager authenticationManager;

  private UserServiceImpl userService;

  public WebSecurityConfig(SessionRegistry sessionRegistry,
                           AuthenticationManager authenticationManager, UserServiceImpl userService) {
    this.sessionRegistry = sessionRegistry;
    this.authenticationManager = authenticationManager;
    this.userService = userService;
  }

  @Bean
  public CompositeSessionAuthenticationStrategy concurrentSessionControlStrategy() {
    ConcurrentSessionControlAuthenticationStrategy concurrentStrategy =
            new ConcurrentSessionControlAuthenticationStrategy(sessionRegistry);
    concurrentStrategy.setMaximumSessions(-1); // No limit on concurrent sessions per user.
    // Order matters: the concurrency check runs first, fixation protection then replaces the
    // session id, and the register step records the session last, under its new id. Registering
    // before the fixation step would leave the registry holding the discarded id.
    return new CompositeSessionAuthenticationStrategy(
            Arrays.asList(
                    concurrentStrategy, new SessionFixationProtectionStrategy(),
                    new RegisterSessionAuthenticationStrategy(sessionRegistry)));
  }

  @Bean
  public SessionTerminationFilter sessionTerminationFilter() {
    SessionTerminationFilter sessionTerminationFilter = new SessionTerminationFilter();
    sessionTerminationFilter.setSessionRegistry(sessionRegistry);
    // The method reference is bound to the constructor-injected service, so whatever the filter
    // refreshes goes through updateUserLastSeen on that instance.
    sessionTerminationFilter.setSessionRefresher(userService::updateUserLastSeen);
    return sessionTerminationFilter;
  }

  @Bean
  public PortResolver portResolver() {
    PortMapperImpl portMapper = new PortMapperImpl();
    // Maps HTTP port 8080 to HTTPS port 8080. When the resolver sees a request on 8080 under
    // either scheme, it keeps 8080 rather than switching ports, so login redirects built from it
    // stay on the same port.
    portMapper.setPortMappings(ImmutableMap.of("8080", "8080"));
    PortResolverImpl portResolver = new PortResolverImpl();
    portResolver.setPortMapper(portMapper);
    return portResolver;
  }

  @Bean
  public AuthenticationEntryPoint exceptionHandlingEntryPoint() {
    // Requests that reach this entry point without authentication are redirected to /login. The
    // port resolver above decides which port that redirect URL carries.
    LoginUrlAuthenticationEntryPoint entryPoint = new LoginUrlAuthenticationEntryPoint("/login");
    entryPoint.setPortResolver(portResolver());

    return entryPoint;
  }

  @Override
  protected void configure(AuthenticationManagerBuilder auth) {
    // No providers are added here, so each login attempt in this chain is passed to the injected
    // AuthenticationManager.
    auth.parentAuthenticationManager(authenticationManager);
  }

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    http
            .requestMatchers()
              .antMatchers("/secured/**", "/h2console/**")
              .and()
            .authorizeRequests()
            .anyRequest().authenticated()
              .and()
            .portMapper().disable()
            .requiresChannel()
              .antMatchers("/secured/**", "/h2console/**")
              .requiresSecure()
              .and()
              .sessionManagement().sessionAuthenticationStrategy(concurrentSessionControlStrategy())
              .and()
              .addFilterBefore(sessionTerminationFilter(), ConcurrentSessionFilter.class)
            .headers()
              .frameOptions().sameOrigin()
              .and()
            .anonymous().disable()
            .csrf().disable()
            .formLogin()
              .loginPage("/login")
              .permitAll()
              .loginProcessingUrl("/*/authenticate")
              .failureUrl("/login?error")
              .defaultSuccessUrl("/", true)
              .usernameParameter("userName")
              .passwordParameter("password")
              .and()
            .logout()
              .logoutSuccessUrl("/")
              .logoutUrl("/*/logout")
              .and()
            .exceptionHandling().authenticationEntryPoint(exceptionHandlingEntryPoint())
              .and()
            .httpBasic()
              .realmName("Acme Admin Hub");

  }

  @Configuration
  @Order(2)
  public static class WebReportingSecurityConfig extends WebSecurityConfigurerAdapter {

    private SessionTerminationFilter sessionTerminationFilter;

    private SessionAuthenticationStrategy concurrentSessionControlStrategy;

    private AuthenticationEntryPoint exceptionHandlingEntryPoint;

    private AuthenticationManager authenticationManager;

    @Bean
    public LoginDialogEntryPoint loginDialogEntryPoint() {
      return new LoginDialogEntryPoint("/login");
    }

    @Override
    public void configure(WebSecurity web) throws Exception {
      // Ignored paths skip the security filters entirely, so images, scripts, styles and the login
      // page under /web-reporting load without a session. This holds whichever chain would
      // otherwise have matched them.
      web.ignoring().antMatchers(
              "/web-reporting/images/**",
              "/web-reporting/script/**",
              "/web-reporting/style/**",
              "/web-reporting/login*");
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
      // The Basic filter uses loginDialogEntryPoint() when submitted Basic credentials are
      // rejected. The injected exceptionHandlingEntryPoint handles requests that carry no
      // credentials at all.
      http
              .antMatcher("/web-reporting/**")
              .authorizeRequests()
                .anyRequest().authenticated()
                .and()
              .portMapper().disable()
              .requiresChannel()
                .antMatchers("/web-reporting/**")
                .requiresSecure()
                .and()
                .sessionManagement()
                .sessionAuthenticationStrategy(concurrentSessionControlStrategy)
                .and()
                .addFilterBefore(sessionTerminationFilter, ConcurrentSessionFilter.class)
              .headers()
                .frameOptions().sameOrigin()
                .and()
              .anonymous().disable()
              .csrf().disable()
              .formLogin()
                .loginPage("/login")
                .permitAll()
                .loginProcessingUrl("/*/authenticate")
                .failureUrl("/login?error")
                .defaultSuccessUrl("/", true)
                .usernameParameter("userName")
                .passwordParameter("password")
                .and()
              .logout()
                .logoutSuccessUrl("/")
                .logoutUrl("/*/logout")
                .and()
              .exceptionHandling().authenticationEntryPoint(exceptionHandlingEntryPoint)
                .and()
              .httpBasic()
                .authenticationEntryPoint(loginDialogEntryPoint())
                .realmName("Acme Admin Hub Web Reporting");
    }

    /**
     * Same delegation as the outer class: the parent manager performs every authentication for
     * this chain.
     */
    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
      auth.parentAuthenticationManager(this.authenticationManager);
    }

    /**
     * Setter injection: beans created by the outer configuration are supplied by type after this
     * configuration is instantiated.
     */
    @Inject
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
      this.authenticationManager = authenticationManager;
    }

    @Inject
    public void setSessionTerminationFilter(SessionTerminationFilter sessionTerminationFilter) {
      this.sessionTerminationFilter = sessionTerminationFilter;
    }

    @Inject
    public void setConcurrentSessionControlStrategy(SessionAuthenticationStrategy concurrentSessionControlStrategy) {
      this.concurrentSessionControlStrategy = concurrentSessionControlStrategy;
    }

    @Inject
    public void setExceptionHandlingEntryPoint(AuthenticationEntryPoint exceptionHandlingEntryPoint) {
      this.exceptionHandlingEntryPoint = exceptionHandlingEntryPoint;
    }
  }

  @Configuration
  @Order(3)
  public static class ApiSecurityConfig extends WebSecurityConfigurerAdapter {

    private SessionTerminationFilter sessionTerminationFilter;

    private SessionAuthenticationStrategy concurrentSessionControlStrategy;

    private AuthenticationManager authenticationManager;

    @Bean
    public RequestMatcher csrfProtectionMatcher() {
      // Example: POST /fspms/login is checked, because POST is not a safe method and the URI
      // contains /login. GET /fspms/login and POST /fspms/api/x are not checked. String.matches
      // tests the whole URI against the pattern, so any URI with /login anywhere in it, such as
      // /a/login/b, qualifies.
      return (request) ->
              // CSRF protection only for state-changing requests to login URLs
              CsrfFilter.DEFAULT_CSRF_MATCHER.matches(request)
                && request.getRequestURI().matches(".*/(login).*");
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
      http
              .sessionManagement()
              .sessionAuthenticationStrategy(concurrentSessionControlStrategy)
              .and()
              .addFilterBefore(sessionTerminationFilter, ConcurrentSessionFilter.class)
              .authorizeRequests()
                .antMatchers("/fspms/remoting/**", "/fspms/notification/**", "/fspms/api/**")
                .authenticated()
                .and()
              .csrf()
                .requireCsrfProtectionMatcher(csrfProtectionMatcher())
                .and()
              .anonymous().disable()
              .httpBasic()
                .realmName("Acme Admin Hub API");
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
      auth.parentAuthenticationManager(this.authenticationManager);
    }

    @Inject
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
      this.authenticationManager = authenticationManager;
    }

    @Inject
    public void setSessionTerminationFilter(SessionTerminationFilter sessionTerminationFilter) {
      this.sessionTerminationFilter = sessionTerminationFilter;
    }

    @Inject
    public void setConcurrentSessionControlStrategy(SessionAuthenticationStrategy concurrentSessionControlStrategy) {
      this.concurrentSessionControlStrategy = concurrentSessionControlStrategy;
    }
  }
}
