package com.telteno.fspmwr;

import com.telteno.fspms.api.aua.AuaApi;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.hostmessage.HostMessages;
import com.telteno.fspms.api.installation.ProductStatistics;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;

import javax.inject.Inject;

/**
 * This class stores global instances of such 'beans' as {@link DomainTree}, {@link DbOperations},
 * {@link AuaApi}, {@link HostMessages}, etc. The instances are set through the injected constructor
 * or the static setters and read through the static getters.
 */
public final class WebReportingContext {
    /**
     * Volatile so that a value set by the constructor on one thread is seen by request threads
     * that read it through the static getters.
     */
    private static volatile DomainTree domainTree;
    private static volatile DbOperations dbOperations;
    private static volatile OidDictionary oidDictionary;
    private static volatile HostMessages hostMessages;
    private static volatile AuaApi auaApi;
    private static volatile ProductStatistics productStatistics;

    /**
     * Constructs a {@code WebReportingContext}.
     * @param tree The {@link DomainTree} instance
     * @param dbOper The {@link DbOperations} instance
     * @param oidDict The {@link OidDictionary} instance
     * @param hostMsgs The {@link HostMessages} instance
     * @param auaApi The {@link AuaApi} instance
     * @param stats The {@link ProductStatistics} instance
     */
    @Inject
    public WebReportingContext(DomainTree tree, DbOperations dbOper, OidDictionary oidDict, HostMessages hostMsgs,
                               AuaApi auaApi, ProductStatistics stats) {
        // Duplicates the setProductStatistics call below; both store the same value.
        productStatistics = stats;

        // Constructing any instance replaces the shared values for every caller, so the last
        // constructed context wins.
        setDomainTree(tree);
        setDbOperations(dbOper);
        setOidDictionary(oidDict);
        setHostMessages(hostMsgs);
        setAuaApi(auaApi);
        setProductStatistics(stats);
    }

    /** Sets {@link #domainTree} instance. */
    public static void setDomainTree(DomainTree tree) {
        domainTree = tree;
    }

    /** Returns {@link #domainTree} instance. */
    public static DomainTree getDomainTree() {
        return domainTree;
    }

    /** Sets {@link #dbOperations} instance. */
    public static void setDbOperations(DbOperations dbOper) {
        dbOperations = dbOper;
    }

    /** Returns {@link #dbOperations} instance. */
    public static DbOperations getDbOperations() {
        return dbOperations;
    }

    /** Sets {@link #oidDictionary} instance. */
    public static void setOidDictionary(OidDictionary oidDict) {
        oidDictionary = oidDict;
    }

    /** Returns {@link #oidDictionary} instance. */
    public static OidDictionary getOidDictionary() {
        return oidDictionary;
    }

    /** Sets {@link #hostMessages} instance. */
    public static void setHostMessages(HostMessages hostMsgs) {
        hostMessages = hostMsgs;
    }

    /** Returns {@link #hostMessages} instance. */
    public static HostMessages getHostMessages() {
        return hostMessages;
    }

    /** Sets {@link #auaApi} instance. */
    public static void setAuaApi(AuaApi api) {
        auaApi = api;
    }

    /** Returns {@link #auaApi} instance. */
    public static AuaApi getAuaApi() {
        return auaApi;
    }

    /** Sets {@link #productStatistics} instance. */
    public static void setProductStatistics(ProductStatistics stats) {
        productStatistics = stats;
    }

    /** Returns {@link #productStatistics} instance. */
    public static ProductStatistics getProductStatistics() {
        return productStatistics;
    }
}
