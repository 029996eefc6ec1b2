package com.telteno.fspms.api.policy;

import com.telteno.fspm.policy.DomainPolicies;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

/**
 * Represents a policy for any Mib tree for selected Domain.
 */
public interface Policies {
    /**
     * Adds an item to the map: table Mib node OID -> <code>PolicyTableRowFilterFactory</code>
     * used to filter table rows which are to be excluded from writing to
     * component policy file.
     * 
     * @param tableOid Table OID.
     * @param factory <code>PolicyTableRowFilterFactory</code>.
     */
    @Secured("ROLE_INTERNAL_USER")
    public void addPolicyTableRowFilterFactory(String tableOid, PolicyTableRowFilterFactory factory);

    /**
     * Gets policies for selected domain.
     * 
     * @param domainId Identifier of the domain for which we're want to get component policies.
     * 
     * @return <code>DomainPolicies</code> for selected domain.
     */
    public DomainPolicies getDomainPolicies(long domainId);
    
    /**
     * Gets overridden values stored in the policy cache.
     * 
     * @param oids OIDs of the policies about which the cache asks.
     * 
     * @return Overridden values stored in the policy cache.
     */
    public OverriddenPolicies getOverriddenPolicies(String ... oids);

    /**
     * Sets the selected domain's remote policy setting for the leaf specified by OID to the value specified.
     * 
     * This operation schedules a setting for which we want to save in a component policy file.
     * 
     * @param domainId Identifier of the domain for which we want to set the policy.
     * @param oid OID of the component policy.
     * @param value The value to set.
     */
    @Secured("ROLE_ADMIN")
    public void setLeafSetting(long domainId, String oid, String value);

    /**
     * Sets policy setting to the value specified.
     * 
     * @param domainId Identifier of the domain for which we want to change the setting.
     * @param oid OID of the component policy.
     * @param isFinal Final flag to set.
     * 
     * @see Policies#clearFinal(long domainId, String) clearFinal to clear final flag.
     */
    @Secured("ROLE_ADMIN")
    public void setFinal(long domainId, String oid, boolean isFinal);

    /**
     * Sets policy of the table row to the value specified.
     * 
     * @param domainId Domain related to the policy value.
     * @param indexValues Index values identifying the row for which we want to set the final flag.
     * @param isFinal Final flag to set.
     * 
     * @see Policies#clearFinal(long domainId, String) clearFinal to clear final flag.
     */
    @Secured("ROLE_ADMIN")
    public void setFinal(long domainId, List<String> indexValues, boolean isFinal);

    /**
     * Removes the entry specified by OID from the list of policies specified for the selected domain in case of leaf.
     * 
     * In case of table removes all rows of the table.
     * This operation schedules a setting which path we want to remove from a component policy file.
     * 
     * @param domainId Identifier of the domain for which we want to remove the policy.
     * @param oid OID of the component policy.
     */
    @Secured("ROLE_ADMIN")
    public void clear(long domainId, String oid);

    /**
     * Removes the entry specified by OID from the list of policies specified for the selected domain in case of leaf.
     * In case of table removes all rows of the table and its child tables.
     * 
     * This operation schedules a setting which path we want to remove from a component policy file.
     * 
     * @param domainId Identifier of the domain for which we want to remove the policy.
     * @param oid OID of the component policy.
     */
    @Secured("ROLE_ADMIN")
    public void clearRecursively(long domainId, String oid);

    /**
     * Removes leaf final flag.
     * 
     * @param domainId Identifier of the domain for which we want to clear final flag.
     * @param oid OID of the component policy.
     */
    @Secured("ROLE_ADMIN")
    public void clearFinal(long domainId, String oid);

    /**
     * Specifies which difference (filled node) we want to save in a component policy file.
     * 
     * This operation schedules a setting which path we want to have in the next policy file (which should be sent to components).
     *
     * @param domainId Identifier of the domain related to component policies.
     * @param pathToNodeStr Pseudo path to a leaf or node tree which we want to be set to some value.
     */
    @Secured("ROLE_ADMIN")
    public void force(long domainId, String pathToNodeStr);

    /**
     * Specifies which difference (filled node) we want to save in a component policy file.
     * 
     * This operation schedules a setting which path we want to have in the next policy file (which should be sent to components).
     *
     * @param domainId Identifier of the domain related to component policies.
     * @param pathToNodeStr Pseudo path to a leaf or node tree which we want to be set to some value.
     */
    @Secured("ROLE_ADMIN")
    public void forceRecursively(long domainId, String pathToNodeStr);

    /**
     * Adds table rows to overridden values of the domain.
     * 
     * @param domainId Domain ID.
     * @param tableNodePath Path to node related to a table to which we want to add some rows.
     * @param newPolicyTableRows Map: table row identification values -> table row values.
     *  
     * @throws RowAlreadyExistsException if row with index values the same as index values of the row to add already exists.
     */
    @Secured("ROLE_ADMIN")
    public void addTableRows(long domainId,
                             String tableNodePath,
                             Map<List<String>, List<String>> newPolicyTableRows) throws RowAlreadyExistsException;

    /**
     * Replaces some existing rows (by removing old rows and adding new rows).
     * 
     * @param domainId Domain ID.
     * @param tableNodePath Path to node related to a table in which we want to replace some rows.
     * @param oldPolicyTableRowIdentificationValues List of table row identification values which identify 
     * rows to remove during replacing.
     * @param newPolicyTableRows Map: table row identification values -> table row values.
     *  
     * @throws RowAlreadyExistsException if row with index values the same as index values of the row to add already exists.
     */
    @Secured("ROLE_ADMIN")
    public void replaceTableRows(long domainId,
                                 String tableNodePath,
                                 Set<List<String>> oldPolicyTableRowIdentificationValues,
                                 Map<List<String>, List<String>> newPolicyTableRows) throws RowAlreadyExistsException;

    /**
     * Removes table rows from inheritance.
     * 
     * @param domainId Domain ID.
     * @param tableNodePath Path to node related to a table from which we want to delete some rows.
     * @param rowsToRemoveIdentificationValues List of table row identification values which identify table rows to remove.
     */
    @Secured("ROLE_ADMIN")
    public void clearTableRows(long domainId, String tableNodePath, Set<List<String>> rowsToRemoveIdentificationValues);

    /**
     * Forces the content of table rows in the domain specified.
     * 
     * This operation schedules a setting which path we want to have in a component policy document.
     * 
     * @param domainId Identifier of the domain related to the component policy setting.
     * @param tableNodePath Path to node related to a table whose rows we want to force.
     * @param rowsToForceIdentificationValues List of table row identification values which identify 
     * the rows which we want to force.
     */
    @Secured("ROLE_ADMIN")
    public void forceTableRows(long domainId, String tableNodePath, Set<List<String>> rowsToForceIdentificationValues);

    /**
     * Distributes the pending policy changes.
     * 
     * @throws PolicyValidationException If the setting given is wrong.
     */
    @Secured("ROLE_ADMIN")
    public void distribute() throws PolicyValidationException;

    /**
     * Removes changes done but not distributed yet.
     */
    @Secured("ROLE_ADMIN")
    public void discard();

    /**
     * Gets information whether the policy was distributed.
     * 
     * @return <code>true</code> if policy was distributed and does not have any pending changes.
     */
    public boolean isDistributed();

    /**
     * Increases policy counters for all hosts with given product installed.
     * @param productType Product type name.
     */
    @Secured("ROLE_INTERNAL_USER")
    public void increasePolicyCountersForHostsHavingProductInstalled(String productType);

    /**
     * Generates a policy file for the domain and writes it to the given stream.
     * 
     * @param domainId Domain ID.
     * @param type Policy file type.
     * @param language Policy file language.
     * @param newBackups New backups flag.
     * @param out Stream to write the policy file to.
     * @throws PolicyFileGenerationException If policy file contents cannot be written.
     * @throws IOException If writing to the stream fails.
     */
    public void generatePolicyFile(long domainId,
                                   String type,
                                   String language,
                                   boolean newBackups,
                                   OutputStream out)
        throws PolicyFileGenerationException,
               IOException;
}
