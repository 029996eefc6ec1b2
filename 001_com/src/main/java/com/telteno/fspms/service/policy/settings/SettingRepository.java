/*
 * Gives the shared policy-item repository the policy_settings table, its value column and the
 * description setting, so setting values are stored as strings per domain and oid by inherited
 * code. It also swaps in a PolicySettingAuditCollector, so inherited code that asks
 * createAuditCollector for a collector gets that type instead of the base one.
 */
package com.telteno.fspms.service.policy.settings;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.policy.PolicyItemAuditCollector;
import com.telteno.fspms.service.policy.PolicyItemRepository;
import com.telteno.fspms.service.policy.PolicySettingAuditCollector;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Propagation.MANDATORY means every public method needs a transaction the caller has already
 * opened, or Spring throws.
 */
@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class SettingRepository extends PolicyItemRepository<String, String> {

    private static final String VALUE_FIELD = "value";
    private static final String TABLE = "policy_settings";
    public static final String DESCRIPTION = "setting";

    public SettingRepository(DbOperations dbOperations, OidRepository oidRepository, TreeRepository treeRepository) {
        super(dbOperations, oidRepository, treeRepository);
    }

    @Override
    protected String getValueFieldName() {
        return VALUE_FIELD;
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected PolicyItemAuditCollector createAuditCollector() {
        return new PolicySettingAuditCollector(getDescription());
    }

}
