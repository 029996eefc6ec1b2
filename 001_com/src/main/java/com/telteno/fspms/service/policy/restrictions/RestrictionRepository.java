/*
 * Gives the shared policy-item repository the policy_restrictions table, the final value column
 * and the lockedOnClient description, so restriction flags per domain and oid are read and written
 * by inherited code alone.
 */
package com.telteno.fspms.service.policy.restrictions;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.policy.PolicyItemRepository;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Propagation.MANDATORY means every public method must be called inside a transaction the caller
 * has already opened, or Spring throws.
 */
@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class RestrictionRepository extends PolicyItemRepository<Boolean, Boolean> {

    private static final String VALUE_FIELD = "final";
    private static final String TABLE = "policy_restrictions";
    /**
     * Public so other code can use the same description string this repository reports through
     * getDescription.
     */
    public static final String DESCRIPTION = "lockedOnClient";

    public RestrictionRepository(DbOperations dbOperations, OidRepository oidRepository, TreeRepository treeRepository) {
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


}
