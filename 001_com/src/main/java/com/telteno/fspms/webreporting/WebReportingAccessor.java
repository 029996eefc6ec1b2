/*
 * Publishes the web reporting services through static fields, so code without its own references
 * can fetch them with static getters. Constructing an instance, for example from a container,
 * stores every constructor argument into those shared fields. Each later construction or setter
 * call replaces them for all callers. Getters return null until the constructor or the matching
 * setter has run.
 */
package com.telteno.fspms.webreporting;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.dbupdate.DbUpdateService;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.hostmessage.HostMessageService;
import com.telteno.fspms.api.installation.ProductStatistics;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.security.SecurityValidator;
import com.telteno.fspms.service.reporting.LegacyScheduledReportsConfigurationService;

import org.springframework.transaction.support.TransactionOperations;

public final class WebReportingAccessor {

    /**
     * The fields are volatile, so a value stored by one thread is seen by later reads on other
     * threads. The group is not updated atomically, though, so a reader can see a mix of old and
     * new values while the constructor runs.
     */
    private static volatile DomainTree domainTree;

    private static volatile DbOperations dbOperations;
    private static volatile TransactionOperations txOperations;

    private static volatile OidRepository oidRepository;
    private static volatile HostMessageService hostMessageService;
    private static volatile DbUpdateService dbUpdateService;

    private static volatile ProductStatistics productStatistics;

    private static volatile SecurityValidator securityValidator;
    private static volatile LegacyScheduledReportsConfigurationService scheduledReportingConfiguration;

    private static volatile TreeRepository treeRepository;

    public WebReportingAccessor(DomainTree domainTree,
                                DbOperations dbOperations,
                                TransactionOperations txOperations,
                                OidRepository oidRepository,
                                HostMessageService hostMessageService,
                                DbUpdateService dbUpdateService,
                                ProductStatistics productStatistics,
                                SecurityValidator securityValidator,
                                LegacyScheduledReportsConfigurationService scheduledReportingConfiguration,
                                TreeRepository treeRepository) {
        // These three static fields are written through "this", which in Java still targets the
        // single class-wide field. txOperations and scheduledReportingConfiguration have no
        // setter, so this constructor is the only way to set them.
        this.txOperations = txOperations;

        this.productStatistics = productStatistics;

        this.scheduledReportingConfiguration = scheduledReportingConfiguration;

        setDomainTree(domainTree);
        setDbOperations(dbOperations);
        setOidRepository(oidRepository);
        setHostMessageService(hostMessageService);
        setDbUpdateService(dbUpdateService);
        setProductStatistics(productStatistics);
        setSecurityValidator(securityValidator);
        setTreeRepository(treeRepository);
    }

    public static void setDomainTree(DomainTree domainTree) {
        WebReportingAccessor.domainTree = domainTree;
    }

    public static DomainTree getDomainTree() {
        return domainTree;
    }

    public static void setDbOperations(DbOperations dbOperations) {
        WebReportingAccessor.dbOperations = dbOperations;
    }

    public static DbOperations getDbOperations() {
        return dbOperations;
    }
    
    /**
     * Returns the transaction operations passed to the constructor, which need not be the same
     * object that getTransactionOperations obtains from dbOperations.
     */
    public static TransactionOperations getTxOperations() {
        return txOperations;
    }

    public static void setOidRepository(OidRepository oidRepository) {
        WebReportingAccessor.oidRepository = oidRepository;
    }

    public static OidRepository getOidRepository() {
        return oidRepository;
    }

    public static void setHostMessageService(HostMessageService hostMessageService) {
        WebReportingAccessor.hostMessageService = hostMessageService;
    }

    public static HostMessageService getHostMessageService() {
        return hostMessageService;
    }

    public static DbUpdateService getDbUpdateService() {
        return dbUpdateService;
    }

    public static void setDbUpdateService(DbUpdateService dbUpdateService) {
        WebReportingAccessor.dbUpdateService = dbUpdateService;
    }

    public static void setProductStatistics(ProductStatistics productStatistics) {
        WebReportingAccessor.productStatistics = productStatistics;
    }

    public static ProductStatistics getProductStatistics() {
        return productStatistics;
    }

    public static SecurityValidator getSecurityValidator() {
        return securityValidator;
    }

    public static LegacyScheduledReportsConfigurationService getScheduledReportingConfiguration() {
        return scheduledReportingConfiguration;
    }

    public static void setSecurityValidator(SecurityValidator securityValidator) {
        WebReportingAccessor.securityValidator = securityValidator;
    }

    public static TreeRepository getTreeRepository() {
        return treeRepository;
    }

    public static void setTreeRepository(TreeRepository treeRepository) {
        WebReportingAccessor.treeRepository = treeRepository;
    }

    /**
     * Asks the current dbOperations on every call, so it follows setDbOperations, and throws
     * NullPointerException while dbOperations is unset.
     */
    public static TransactionOperations getTransactionOperations() {
        return dbOperations.getTransactionOperations();
    }
}
