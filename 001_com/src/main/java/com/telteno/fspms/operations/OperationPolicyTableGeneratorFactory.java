/*
 * Spring component that registers itself with the export customization, in its constructor, as the
 * table generator factory for one fixed OID. For each requested id it loads the operations linked
 * to that computer whose link status is not ACKED, sorted by operation id, and wraps them in an
 * OperationPolicyTableGenerator. Numeric OID ids read from the database become OID strings through
 * the repository dictionary captured at construction. Because the class requires an existing
 * transaction, callers must already be inside one.
 */
package com.telteno.fspms.operations;

import com.telteno.fspms.api.operations.Operation;
import com.telteno.fspms.api.operations.OperationStatus;
import com.telteno.fspms.api.policy.PolicyExportCustomization;
import com.telteno.fspms.api.policy.PolicyTableGenerator;
import com.telteno.fspms.api.policy.PolicyTableGeneratorFactory;
import com.telteno.fspms.api.policy.RemoteActionProvider;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.BidiMap;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * With MANDATORY propagation, Spring throws when a public method of this bean is called and no
 * transaction is active.
 */
@Transactional(propagation = Propagation.MANDATORY)
@Component
public class OperationPolicyTableGeneratorFactory implements PolicyTableGeneratorFactory, RemoteActionProvider {
    private final DbOperations dbOperations;

    private final BidiMap<Integer, String> oidDictionary;

    public OperationPolicyTableGeneratorFactory(
            DbOperations dbOperations,
            OidRepository oidRepository,
            PolicyExportCustomization exportCustomization) {
        // Checked on its own because it is used only for the registration below and is not stored.
        Objects.requireNonNull(exportCustomization);
        this.dbOperations = Objects.requireNonNull(dbOperations);
        // The dictionary is fetched once, and every later id-to-OID lookup goes through this map.
        this.oidDictionary = Objects.requireNonNull(oidRepository).getOidDictionary();
        // The column OIDs in OperationPolicyTableGenerator extend this OID with .1.10 through
        // .1.40.
        exportCustomization.addPolicyTableGeneratorFactory("1.3.6.1.4.1.2213.11.3.100.10", this);
    }

    @Override
    public String getSourceOid() {
        return NOT_FROM_POLICY;
    }

    @Override
    public PolicyTableGenerator createPolicyTableGenerator(long domainsId) {
        // The argument is bound as cop.computer_id in the query, so the rows belong to that single
        // computer.
        return new OperationPolicyTableGenerator(getHostRemoteOperations(domainsId));
    }

    private List<Operation> getHostRemoteOperations(long domainsId) {
        // Links in ACKED status are filtered out, and ORDER BY op.id fixes the row order of the
        // generated table.
        return dbOperations.query(
                "SELECT op.id, op.type_oid_id, op.parameters, op.result_oid_id " +
                        "FROM operations op JOIN computer_operations cop ON cop.operation_id = op.id " +
                        "WHERE cop.computer_id = ? AND cop.status <> ? ORDER BY op.id",
                (rs, n) -> {
                    long id = rs.getLong(1);
                    // The raw column value is looked up in the BidiMap, so a NULL column or an id
                    // missing from the dictionary gives a null OID.
                    String typeOid = oidDictionary.get(rs.getObject(2));
                    String parameters = rs.getString(3);
                    String resultRef = oidDictionary.get(rs.getObject(4));
                    return new Operation(id, typeOid, parameters, resultRef);
                }, domainsId, OperationStatus.ACKED.getId());
    }
}
