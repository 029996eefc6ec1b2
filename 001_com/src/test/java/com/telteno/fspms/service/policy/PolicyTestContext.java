/*
 * Builds a Spring context holding the server's settings and policy beans on an H2 database, for
 * tests. Most beans are imported by class. The MIB, OID, installation and reactor beans are built
 * by delegating to one ServicesConfig instance, so their wiring follows that class while the rest
 * of its configuration stays out. A test calls start with a data directory, then loginAsAdmin
 * before changing policies, and may add domains and hosts under a parent through the DomainTree
 * bean; logout clears the thread's authentication afterwards. All these beans share the one
 * database reached through DbOperations.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.guts2.download.Guts2UpdatesSource;
import com.telteno.common.webapp.CommonBeansConfig;
import com.telteno.commons.java.spring.transaction.RollbackTransactionsOnAnyException;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.mib.MibService;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyExportCustomization;
import com.telteno.fspms.api.serial.SerialNumberService;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.config.H2DbConfig;
import com.telteno.fspms.config.ServicesConfig;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeImpl;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.https.ManagementKeyPairSigner;
import com.telteno.fspms.keys.ManagementKeysImpl;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.operations.OperationPolicyTableGeneratorFactory;
import com.telteno.fspms.oneclient.service.CosmosSchemaRepository;
import com.telteno.fspms.oneclient.service.CosmosSchemaResourceLoader;
import com.telteno.fspms.oneclient.service.CosmosSchemaService;
import com.telteno.fspms.service.cosmos.CosmosSchemaGenerator;
import com.telteno.fspms.service.cosmos.SettingGeneratorsConfig;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.dbupdate.DbUpdateServiceImpl;
import com.telteno.fspms.service.installation.InstallationPackageConfigRepository;
import com.telteno.fspms.service.installation.InstallationPackagesImpl;
import com.telteno.fspms.service.installation.PolicyBasedInstallationsImpl;
import com.telteno.fspms.service.mib.MibServiceImpl;
import com.telteno.fspms.service.mib.MibVersionRepository;
import com.telteno.fspms.service.policy.notes.SettingNoteRepository;
import com.telteno.fspms.service.policy.restrictions.RestrictionRepository;
import com.telteno.fspms.service.policy.settings.SettingRepository;
import com.telteno.fspms.service.serial.SerialNumberServiceImpl;
import com.telteno.fspms.utils.reactive.Reactor;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.Ordered;
import org.springframework.core.env.MapPropertySource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionOperations;

/**
 * The settings and policy part of the server: the H2 database made by the server's own initializer
 * (H2DbConfig), the transaction setup of FspmsConfig, the MIB and OID beans built by ServicesConfig's
 * own bean methods, and the policy, domain, key and cosmos classes the server's component scans pick
 * up, registered by class. Starting it imports the shipped MIBs, string tables and cosmos schema.
 */
@Configuration
@EnableTransactionManagement(order = Ordered.LOWEST_PRECEDENCE - 1)
@RollbackTransactionsOnAnyException
@Import({H2DbConfig.class, CommonBeansConfig.class, SettingGeneratorsConfig.class,
        SequenceRepository.class, DomainTreeRepository.class, DomainTreeImpl.class, ManagementKeysImpl.class,
        ManagementKeyPairSigner.class, MibVersionRepository.class,
        SettingRepository.class, RestrictionRepository.class, SettingNoteRepository.class, TableRowRepository.class,
        PolicyAuditRepository.class, PolicyExportCustomizationImpl.class, PolicyAffectedDomainsDiscoverer.class,
        PolicyChangesValidator.class, PoliciesImpl.class, PolicyServiceImpl.class,
        CosmosSchemaRepository.class, CosmosSchemaService.class, CosmosSchemaResourceLoader.class,
        CosmosSchemaGenerator.class, OperationPolicyTableGeneratorFactory.class, SerialNumberServiceImpl.class,
        InstallationPackageConfigRepository.class, ProxyOutdatedAgeSettingFactory.class})
public class PolicyTestContext {

    // Id of the root domain: loginAsAdmin stores the admin user in it, and it can serve as the
    // parent id for addDomain and addHost.
    public static final long ROOT_DOMAIN_ID = 1L;
    // Used both as the users row id and as the principal's id in loginAsAdmin, so the
    // authenticated user and the stored row are the same record.
    static final long ADMIN_USER_ID = 100L;

    // A plain instance, not a registered configuration, so Spring processes none of its bean
    // methods. Only the beans delegated below come from it, each built by its factory method with
    // arguments that Spring resolves here.
    private final ServicesConfig servicesConfig = new ServicesConfig();

    @Bean
    public OidRepository oidRepository(DbOperations dbOperations) {
        return servicesConfig.oidRepository(dbOperations);
    }

    // The TARGET_CLASS proxy mode keeps the singleton scope but injects a class-based proxy, so
    // dependents typed by MibService or by the class itself both receive it. mibsSource falls back
    // to PM when the property is unset.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public MibServiceImpl mibService(DbOperations dbOperations, TransactionOperations txOperations,
                                     OidRepository oidRepository, @Value("${fspms.mibs.source:PM}") String mibsSource,
                                     ApplicationEventPublisher eventPublisher) {
        return servicesConfig.mibService(dbOperations, txOperations, oidRepository, mibsSource, eventPublisher);
    }

    // dataPath resolves from the property source that start adds first. The policies argument is
    // requested as PoliciesImpl, the imported class, whereas policyBasedInstallations asks for the
    // Policies interface.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public InstallationPackagesImpl installationPackages(DbOperations dbOperations, MibService mibService, DbType dbType,
                                                         SequenceRepository sequenceRepository,
                                                         InstallationPackageConfigRepository configRepository,
                                                         CosmosSchemaService cosmosSchemaService, PoliciesImpl policies,
                                                         CosmosSchemaGenerator cosmosSchemaGenerator,
                                                         @Value("${dataPath}") File dataPath) {
        return servicesConfig.installationPackages(dbOperations, mibService, dbType, sequenceRepository, configRepository,
                cosmosSchemaService, policies, cosmosSchemaGenerator, dataPath, false);
    }

    // A separate singleton, injected as the reactor parameter of policyBasedInstallations below.
    @Bean
    public Reactor<PolicyBasedInstallationsImpl.OperationConfigQuery> installationOperationReactor(DbOperations dbOperations) {
        return servicesConfig.installationOperationReactor(dbOperations);
    }

    /**
     * Filters the installation operations table of exported policies, which the cosmos remote
     * actions need.
     */
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public PolicyBasedInstallationsImpl policyBasedInstallations(
            DbOperations dbOperations, TreeRepository treeRepository, Policies policies, OidRepository oidRepository,
            PolicyExportCustomization policyExportCustomization, SerialNumberService serialNumberService,
            InstallationPackageConfigRepository configRepository, InstallationPackagesImpl installationPackages,
            Reactor<PolicyBasedInstallationsImpl.OperationConfigQuery> reactor) {
        return servicesConfig.policyBasedInstallations(dbOperations, treeRepository, policies, oidRepository,
                policyExportCustomization, serialNumberService, configRepository, installationPackages, reactor);
    }

    /**
     * Reads the outdated age of virus definitions from the database for ProxyOutdatedAgeSettingFactory;
     * nothing fetches updates.
     */
    @Bean
    public DbUpdateServiceImpl dbUpdateService(DbOperations dbOperations) {
        // Apart from the updates source and dbOperations, every constructor argument is empty or
        // null. The updates source gets a local address and a default HTTP client builder.
        return new DbUpdateServiceImpl(Optional.empty(), null, null, null, null,
                Guts2UpdatesSource.updatesSource(URI.create("http://localhost/"), HttpClientBuilder.create()), dbOperations);
    }

    /**
     * Starts the context on a fresh database under dataPath.
     */
    public static AnnotationConfigApplicationContext start(Path dataPath) {
        // The caller owns the returned context and must close it, which destroys its singletons.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The property source must be added before refresh, because installationPackages resolves
        // dataPath while its singleton is created. addFirst gives it precedence over system
        // properties and environment variables of the same name.
        context.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource("test", Map.of("dataPath", dataPath.toString())));
        context.register(PolicyTestContext.class);
        // refresh creates every non-lazy singleton, so the database and the imports the class runs
        // at startup are complete when start returns. Any failure propagates out of start.
        context.refresh();
        return context;
    }

    /**
     * Adds an administrator of the root domain (the server keeps its users in the same table) and
     * makes it the authenticated user of this thread, so policy changes are pending until distributed.
     */
    public static void loginAsAdmin(AnnotationConfigApplicationContext context) {
        // MERGE ... KEY (id) is H2's upsert, so calling loginAsAdmin again on the same context
        // updates the row instead of failing on a duplicate id.
        context.getBean(DbOperations.class).update(
                "MERGE INTO users (id, domain_id, username, enabled) KEY (id) VALUES (?, ?, 'admin', TRUE)",
                ADMIN_USER_ID, ROOT_DOMAIN_ID);
        // The principal carries the internal user role, and its authorities are handed to the
        // token below.
        User admin = new User(ADMIN_USER_ID, "admin", ROOT_DOMAIN_ID, true, "", AuthUtils.INTERNAL_USER_ROLE,
                Language.EN, null);
        // The three-argument token constructor marks the token as authenticated.
        // SecurityContextHolder's default strategy is thread-local, so other threads see no user.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(admin, "", admin.getAuthorities()));
    }

    public static void logout() {
        // Call this after a test that used loginAsAdmin; otherwise the authentication remains for
        // whatever runs next on the same thread.
        SecurityContextHolder.clearContext();
    }

    /**
     * Adds a composite domain under the given domain through the domain tree service and returns its id.
     */
    public static long addDomain(AnnotationConfigApplicationContext context, long parentId, String name) {
        // add returns the new ids grouped by parent id. Only one domain is added here, so element
        // 0 of the parent's array is its id.
        return context.getBean(DomainTree.class)
                .add(AddDomains.Builder.newDomains().domain(CompositeDomain.compositeDomain().name(name).build())
                        .childOf(parentId).build())
                .get(parentId)[0];
    }

    /**
     * Adds a host under the given domain through the domain tree service and returns its id.
     */
    public static long addHost(AnnotationConfigApplicationContext context, long parentId, String identity,
                               String policyCounter) {
        // The identity doubles as the host's name, and policyCounter is passed through unchanged.
        Host host = Host.host().identity(identity).name(identity).policyCounter(policyCounter).build();
        return context.getBean(DomainTree.class)
                .add(AddDomains.Builder.newDomains().host(host).childOf(parentId).build())
                .get(parentId)[0];
    }
}
