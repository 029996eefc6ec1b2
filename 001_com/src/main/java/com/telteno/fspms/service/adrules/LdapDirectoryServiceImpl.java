package com.telteno.fspms.service.adrules;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.security.TrustStoreSocketFactory;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fsa.ad.ldap.AttributeMapper;
import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fsa.ad.ldap.LdapDirectoryService;
import com.telteno.fsa.ad.ldap.LdapException;
import com.telteno.fsa.ad.ldap.LdapItem;
import com.telteno.fsa.ad.ldap.LdapItemMapper;
import com.telteno.fsa.ad.ldap.LdapUrl;
import com.telteno.fsa.ad.ldap.UncheckedNamingException;
import com.telteno.fspms.api.users.AdAccount;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Implementation for querying LDAP directory.
 */
@Service("ldapDirectoryService")
public class LdapDirectoryServiceImpl implements LdapDirectoryService {

  private static final String DEFAULT_CTX = "com.sun.jndi.ldap.LdapCtxFactory"; //NON-NLS

  /**
   * Ignores referrals during searches.
   */
  private static final String DEFAULT_REFERRAL_HANDLING = "ignore"; //NON-NLS

  /**
   * Dereferencing aliases policy for this context. The possible values are:
   *
   * <ul> <li>"never" --- never dereference aliases.</li> <li>"searching" --- dereference aliases
   * only after name resolution.</li> <li>"finding" --- dereference aliases only during name
   * resolution.</li> <li>"always" --- always dereference aliases.</li> </ul>
   *
   * The default is "finding".
   */
  private static final String DEFAULT_ALIAS_HANDLING = "finding";   //NON-NLS
  private static final String DEFAULT_NAMING_CONTEXT = "defaultNamingContext"; //NON-NLS
  private static final String CONFIGURATION_NAMING_CONTEXT = "configurationNamingContext"; //NON-NLS
  private static final String LDAP_CONTEXT = "LdapContext"; //NON-NLS

  /**
   * Page size being used for every individual LDAP search query. This is the number of AD objects
   * being sent over network in each batch.
   */
  private static final int PAGE_SIZE_WHILE_SEARCHING = 500;
  private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

  /**
   * Queries the directory service and returns the list of LDAP items found. This only supports
   * attributes of type String.
   *
   * @param ldapUrl LDAP location where query should be performed. This could be using LDAP or LDAPS
   * protocol.
   * @param credentials Credentials used to login into the target LDAP or LDAPS service for
   * performing this search.
   * @param searchQuery Query to retrieve the results. e.g.,
   * "(&amp;(objectCategory=person)(objectClass=user)(distinguishedName=CN=Test User
   * 1,OU=People,DC=mycompany,DC=com))".
   */
  @Override
  public List<LdapItem> query(String ldapUrl, Credentials credentials, String searchQuery)
      throws LdapException {
    return query(ldapUrl, credentials, searchQuery, (AttributeMapper<LdapItem>) new LdapItemMapper());
  }

  /**
   * Queries the directory service and returns the list of mapped items found.
   *
   * @param ldapUrl Location where query should be performed. This could be using LDAP or
   * LDAPS protocol.
   * @param credentials Credentials used to login into the target LDAP or LDAPS service for
   * performing this search.
   * @param searchQuery Query to retrieve the results.
   * @param itemMapper Object used to extract attributes from each found object.
   */
  @Override
  public <T extends Serializable> List<T> query(String ldapUrl, Credentials credentials,
      String searchQuery, AttributeMapper<T> itemMapper) throws LdapException {
    LdapContext context = null;

    // The username format is checked before any connection is opened, so a malformed name fails
    // with IllegalArgumentException rather than an LdapException.
    if (!AdAccount.isValidAdUsername(credentials.getUsername())) {
      throw new IllegalArgumentException(ResourceUtils.getResourceString("invalidUserNameFormat"));
    }

    try {
      context = getLdapContext(ldapUrl, credentials);
      final SearchControls constraints = new SearchControls();
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
      constraints.setReturningAttributes(itemMapper.getAttributes().toArray(new String[0]));
      final List<T> items = runQuery(context, searchQuery, constraints, itemMapper);
      // The context is closed here and again in the finally block; closeQuietly swallows any
      // NamingException from the second close.
      context.close();
      return items;
    } catch (NamingException ex) {
      throw toLdapException(ex);
    } catch (UncheckedNamingException ex) {
      // Unwraps the naming failure raised inside the item mapper so it is mapped to the same
      // message keys as a direct failure.
      throw toLdapException(ex.getCause());
    } catch (IOException ex) {
      // IOException comes from the paged results control and carries no detail the caller can use,
      // so it maps to the generic key.
      throw new LdapException("error.unknown");
    } finally {
      closeQuietly(context);
    }
  }

  /**
   * Maps a naming failure to an LdapException carrying a message key.
   */
  private LdapException toLdapException(NamingException ex) {
    logger.error("Failed to perform LDAP(S) query", ex);

    // Only unknown host and TLS handshake failures are told apart among communication errors; any
    // other root cause falls through to error.unknown.
    if (ex instanceof CommunicationException) {
      if (ex.getRootCause() instanceof UnknownHostException) {
        return new LdapException("error.unknownHost");
      } else if (ex.getRootCause() instanceof SSLHandshakeException) {
        return new LdapException("error.sslHandshake");
      }
    } else if (ex instanceof AuthenticationException) {
      return new LdapException("error.authentication");
    }
    return new LdapException("error.unknown");
  }

  /**
   * Returns context for searching the LDAP using query.
   */
  public LdapContext getLdapContext(String domainController, Credentials credentials)
      throws NamingException {
    final LdapUrl ldapUrl = LdapUrl.createLdapUrl(domainController);
    final Hashtable<String, Object> environment = configureLdapEnvironment(ldapUrl, credentials);
    LdapContext context;

    // If CN or OU is specified, create LdapContext to point to that CN or OU.
    if (ldapUrl.getDn().length() > 0) {
      context = new InitialLdapContext(environment, null);
    } else {
      final Map<String, Object> res = getDefaultNamingContext(environment);
      context = (LdapContext) res.get(LDAP_CONTEXT);
    }
    return context;
  }

  // Builds the JNDI environment; LDAPS connections use the trust store based socket factory.
  private Hashtable<String, Object> configureLdapEnvironment(LdapUrl ldapUrl,
      Credentials credentials) {
    final Hashtable<String, Object> env = new Hashtable<>();

    env.put(Context.INITIAL_CONTEXT_FACTORY, DEFAULT_CTX);
    if (ldapUrl.isSSL()) {
      configureSsl(env);
    }
    env.put(Context.PROVIDER_URL, ldapUrl.toString());
    env.put(Context.SECURITY_AUTHENTICATION, "simple"); //NON-NLS
    env.put(Context.SECURITY_PRINCIPAL, credentials.getUsername());
    env.put(Context.SECURITY_CREDENTIALS, credentials.getPassword());
    env.put(Context.REFERRAL, DEFAULT_REFERRAL_HANDLING);
    env.put("java.naming.ldap.version", "3"); //NON-NLS
    // Pooled connections are shared per identical environment, so credentials and URL are part of
    // the pool key.
    env.put("com.sun.jndi.ldap.connect.pool", "true"); //NON-NLS
    // Connect timeout in milliseconds: 15000 is 15 seconds.
    env.put("com.sun.jndi.ldap.connect.timeout", "15000"); //NON-NLS (15 seconds)
    // objectGUID and objectSid are binary values; without this entry JNDI would return them as
    // strings and corrupt the bytes.
    env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
    env.put("java.naming.ldap.deleteRDN", "false");
    env.put("java.naming.ldap.derefAliases", DEFAULT_ALIAS_HANDLING);

    return env;
  }

  private void configureSsl(Hashtable<String, Object> env) {
    env.put(Context.SECURITY_PROTOCOL, "ssl"); //NON-NLS
    env.put("java.naming.ldap.factory.socket", TrustStoreSocketFactory.class.getName()); //NON-NLS
    env.put("javax.security.sasl.qop", "auth-conf"); //NON-NLS
    env.put("javax.security.sasl.strength", "high"); //NON-NLS
  }

  private Map<String, Object> getDefaultNamingContext(Hashtable<String, Object> env)
      throws NamingException {
    // A copy is used so the caller's environment keeps the full URL with its DN.
    final Hashtable<String, Object> parentEnv = new Hashtable<>(env);
    final LdapUrl url = LdapUrl.createLdapUrl((String) env.get(Context.PROVIDER_URL));
    // The root entry is read at the server address with an empty base; a DN in the URL would make
    // the base lookup fail.
    parentEnv.put(Context.PROVIDER_URL,
        url.getPrefix() + url.getAddress()); // Passes only address to parent context.
    final LdapContext context = new InitialLdapContext(parentEnv, null);
    final SearchControls constraints = new SearchControls();
    // Object scope with an empty name reads only the root entry itself, which is where
    // defaultNamingContext and configurationNamingContext live.
    constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
    final NamingEnumeration results = context.search("", "(objectclass=*)", constraints); //NON-NLS
    final SearchResult searchResult = (SearchResult) results.next();
    final Attributes attributeSet = searchResult.getAttributes();
    // Throws NullPointerException if the server does not return defaultNamingContext.
    final String defaultNamingContext = (String) attributeSet.get(DEFAULT_NAMING_CONTEXT).get();
    final String configurationNamingContext = (String) attributeSet.get(CONFIGURATION_NAMING_CONTEXT).get();
    // The looked-up context is returned to the caller, who owns and closes it; the root context is
    // closed here.
    final LdapContext ctxRootDSE = (LdapContext) context.lookup(defaultNamingContext); // defaultNamingContext is actually DN.
    results.close();
    context.close();

    Map<String, Object> result = new HashMap<>(4);
    result.put(LDAP_CONTEXT, ctxRootDSE);
    result.put(DEFAULT_NAMING_CONTEXT, defaultNamingContext);
    result.put(CONFIGURATION_NAMING_CONTEXT, configurationNamingContext);

    return result;
  }

  // Results are requested paged, one search query per page, until the server returns no cookie.
  private <T> List<T> runQuery(LdapContext context, String searchQuery, SearchControls constraints,
      Function<Attributes, T> itemMapper) throws IOException, NamingException {
    byte[] cookie = null;
    final List<T> allItems = new ArrayList<>();
    int itemsInCurrentPage;

    do {
      context.setRequestControls(
          new Control[]{new PagedResultsControl(PAGE_SIZE_WHILE_SEARCHING, cookie, Control.CRITICAL)});
      final NamingEnumeration results = context.search("", searchQuery, constraints);
      final List<T> itemsInPage = toItems(results, itemMapper);

      itemsInCurrentPage = itemsInPage.size();
      allItems.addAll(itemsInPage);
      cookie = getCookie(context.getResponseControls());
    } while (cookie != null && cookie.length != 0 && itemsInCurrentPage > 0);

    return allItems;
  }

  private byte[] getCookie(Control[] controls) {
    byte[] cookie = null;

    if (controls != null) {
      for (Control control : controls) {
        if (control instanceof PagedResultsResponseControl) {
          final PagedResultsResponseControl response = (PagedResultsResponseControl) control;

          cookie = response.getCookie();
        }
      }
    }
    // Return a byte array with empty vector last page of search, so that search can be terminated.
    return (cookie == null) ? ArrayUtils.EMPTY_BYTE_ARRAY : cookie;
  }

  private <T> List<T> toItems(NamingEnumeration enumeration, Function<Attributes, T> itemMapper) {
    final List<T> items = new ArrayList<>();

    try {
      while (enumeration != null && enumeration.hasMore()) {
        final SearchResult searchResult = (SearchResult) enumeration.next();
        // The mapper may return null for an entry it cannot map; such entries are skipped.
        final T item = itemMapper.apply(searchResult.getAttributes());

        if (item != null) {
          items.add(item);
        }
      }
    } catch (NamingException ex) {
      // Stop reading on failure and keep the items collected so far.
    }

    closeQuietly(enumeration);

    return items;
  }

  private void closeQuietly(NamingEnumeration results) {
    if (results != null) {
      try {
        results.close();
      } catch (NamingException ex) {
        // NOOP
      }
    }
  }

  public void closeQuietly(Context context) {

    if (context != null) {
      try {
        context.close();
      } catch (NamingException ex) {
        // NOOP
      }
    }
  }
}
