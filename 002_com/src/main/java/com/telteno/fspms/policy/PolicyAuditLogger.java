/*
 * Buffers policy changes in memory as SLF4J argument arrays, split into three lists by kind, and
 * writes them to the "audit.policy" logger in one batch. Nothing is logged until logPolicyChanges
 * runs. It then emits a header naming the user, followed by all setting, restriction and table-row
 * lines in that order. The lists are never cleared, so calling logPolicyChanges again logs the
 * same entries a second time.
 */
package com.telteno.fspms.policy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
   Manages policy audit logging. <br>
   1) Collect policy changes by using add[LeafSetting/PolicyRestriction/TableRow]Changes()
      methods <br>
   2) Once there are no more changes to insert, execute logPolicyChanges() method <br>
 */
public final class PolicyAuditLogger
{
    private final Logger auditLogger = LoggerFactory.getLogger("audit.policy");
    private final String userName;
    /**
     * Each array holds domain ID, OID, old value and new value, matching the four placeholders
     * used when logging.
     */
    private final List<Object[]> auditLeafSettingsLogArgs = new ArrayList<Object[]>();
    private final List<Object[]> auditRestrictionsLogArgs = new ArrayList<Object[]>();
    private final List<Object[]> auditTableRowsLogArgs = new ArrayList<Object[]>();
    
    /**
     * @param userName User name, which would be logged as a part of audit log message prefix
     */
    public PolicyAuditLogger(String userName)
    {
        this.userName = userName;
    }
    
    public void addLeafSettingChanges(Long domainId, String oid, String oldValue, String newValue)
    {
        auditLeafSettingsLogArgs.add(new Object[]{domainId, oid, oldValue, newValue});
    }

    public void addPolicyRestrictionChanges(Long domainId, String oid, Boolean oldValue, Boolean newValue)
    {
        auditRestrictionsLogArgs.add(new Object[]{domainId, oid, oldValue, newValue});
    }

    public void addTableRowChanges(Long domainId, String oid, String oldValue, String newValue, String indexValue)
    {
        // The index is stored third, before the old and new values, so that it fills the ROW_INDEX
        // placeholder in the table-row message.
        auditTableRowsLogArgs.add(new Object[]{domainId, oid, indexValue, oldValue, newValue});
    }

    /**
     * Log collected policy changes
     */
    public void logPolicyChanges()
    {
        // When no change of any kind was recorded, even the header line is skipped.
        if (!isEmpty())
        {
            auditLogger.info("User '{}' triggered policy distribution applying the following policy changes:", userName);
            for (Object[] args : auditLeafSettingsLogArgs)
            {
                // The array is passed as SLF4J's varargs, so its elements fill the placeholders in
                // order.
                auditLogger.info("DOMAIN_ID: {}; OID: {}; TYPE: setting; OLD_VALUE: '{}'; NEW_VALUE: '{}'", args);
            }
            for (Object[] args : auditRestrictionsLogArgs)
            {
                auditLogger.info("DOMAIN_ID: {}; OID: {}; TYPE: restriction; OLD_VALUE: '{}'; NEW_VALUE: '{}'", args);
            }
            for (Object[] args : auditTableRowsLogArgs)
            {
                auditLogger.info("DOMAIN_ID: {}; OID: {}; TYPE: table_row; ROW_INDEX: {}; OLD_VALUE: '{}'; NEW_VALUE: '{}'", args);
            }
        }
    }

    private boolean isEmpty()
    {
        return auditLeafSettingsLogArgs.isEmpty() && auditRestrictionsLogArgs.isEmpty() && auditTableRowsLogArgs.isEmpty();
    }
}
