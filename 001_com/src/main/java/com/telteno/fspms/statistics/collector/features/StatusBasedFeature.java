/*
 * Base for client features that count hosts by a status value stored under one OID. The OID
 * dictionary is fetched once, in the constructor. Subclasses translate statusValueOid into its
 * numeric id with getKey before querying the status table.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;

import org.apache.commons.collections4.BidiMap;

public abstract class StatusBasedFeature extends ClientFeature {

    protected DbOperations dbOperations;
    protected BidiMap<Integer, String> oidDictionary;
    protected String statusValueOid;

    public StatusBasedFeature(DbOperations dbOperations, OidRepository oidRepository, String statusValueOid) {
        this.dbOperations = dbOperations;
        this.oidDictionary = oidRepository.getOidDictionary();
        this.statusValueOid = statusValueOid;
    }

}
