/*
 * Implements the policy service: it reads and changes one domain's policy settings and tables,
 * looking up each OID as a node in the current Mibs and storing changes through Policies. Every
 * read builds a new MibEffectivePoliciesWrapper from the domain's stored policies. Duration
 * settings are stored in timeticks and shown in milliseconds. Before table rows are stored, their
 * index values and ids are rebuilt. Firewall rule rows get string priorities from
 * FloatAsString.between. Row moves are checked and priced by RowMove or UdrMove over an FwProfile,
 * which holds one rule profile's rows in table order. Policy files are made by exporting a host's
 * policy as the system user.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.AlreadyExistsException;
import com.telteno.common.util.IntList;
import com.telteno.common.util.NotFoundException;
import com.telteno.common.util.Oid;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.mib.FirewallUtils;
import com.telteno.fspms.api.mib.MibNode;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.mib.SettingMibNode;
import com.telteno.fspms.api.mib.TableMibNode;
import com.telteno.fspms.api.policy.ChangeDomainPolicies;
import com.telteno.fspms.api.policy.ChangeMultipleDomainPolicies;
import com.telteno.fspms.api.policy.ChoiceSource;
import com.telteno.fspms.api.policy.EffectiveDomainPolicies;
import com.telteno.fspms.api.policy.EffectivePolicies;
import com.telteno.fspms.api.policy.FloatAsString;
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyChoice;
import com.telteno.fspms.api.policy.PolicyExport;
import com.telteno.fspms.api.policy.PolicyService;
import com.telteno.fspms.api.policy.PolicySetting;
import com.telteno.fspms.api.policy.PolicySettingType;
import com.telteno.fspms.api.policy.PolicyTable;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.api.policy.PolicyTableRowValidationException;
import com.telteno.fspms.api.policy.PolicyUtils;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.policy.PolicyValidationResult;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.hostinterface.PolicyFileGenerator;
import com.telteno.fspms.service.cosmos.CosmosSchemaGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;

/**
 * Policy service implementation
 */
@Service("policyService")
@Transactional
public class PolicyServiceImpl implements PolicyService {
    /**
     * Store that every read and write in this class goes through; reads wrap its domain policies
     * in an effective view.
     */
    private final Policies policies;
    /**
     * Called at each node lookup, so every lookup uses the Mibs the supplier returns at that
     * moment.
     */
    private final Supplier<Mibs> mibsSupplier;
    private final CosmosSchemaGenerator cosmosSchemaGenerator;

    /**
     * One timetick is ten milliseconds: a stored 150 reads as 1500 ms, and an entered 1505 ms is
     * stored as 150.
     */
    private static final int MILLIS_PER_TIMETICK = 10;

    public PolicyServiceImpl(final Policies policies, final Supplier<Mibs> mibsSupplier,
                             final CosmosSchemaGenerator cosmosSchemaGenerator) {
        this.policies = policies;
        this.mibsSupplier = mibsSupplier;
        this.cosmosSchemaGenerator = cosmosSchemaGenerator;
    }

    /**
     * An OID that the Mibs cannot resolve is skipped without error. A node that is neither a
     * setting nor a table throws IllegalArgumentException and stops the whole call.
     */
    @Override
    @Transactional(readOnly = true)
    public EffectiveDomainPolicies getEffectiveDomainPolicies(final long domainId, final String... oids) {
        // This local shadows the policies field, so the lambda below reads from the effective view
        // and not from the store.
        MibEffectivePoliciesWrapper policies = getEffectivePolicies(domainId);
        EffectiveDomainPolicies.Builder builder = EffectiveDomainPolicies.Builder.effectiveDomainPolicies();
        Arrays.stream(oids).forEach(oid -> getOptionalMibNode(oid).ifPresent(node -> {
            if (node instanceof SettingMibNode) {
                PolicySetting setting = policies.getSetting((SettingMibNode) node);
                // Duration values are converted here, so callers only ever see milliseconds.
                if (setting.getType() == PolicySettingType.DURATION) {
                    setting = convertTimeticksToMilliseconds(setting);
                }
                builder.setting(setting);
            } else if (node instanceof TableMibNode) {
                builder.table(policies.getTable((TableMibNode) node));
            } else {
                throw new IllegalArgumentException("OID=\"" + oid
                        + "\" references neither a SettingMibNode nor a TableMibNode");
            }
        }));
        return builder.build();
    }

    /**
     * Parses the stored value and multiplies it by ten: "25" becomes "250". A value that
     * Long.parseLong rejects, null included, is returned unchanged instead of failing.
     */
    private PolicySetting convertTimeticksToMilliseconds(final PolicySetting setting) {
        try {
            String settingValue = setting.getValue();
            long timeticks = Long.parseLong(settingValue);
            long milliseconds = timeticks * MILLIS_PER_TIMETICK;
            return PolicySetting.Builder.samePolicySettingAs(setting).but().value(Long.toString(milliseconds)).build();
        } catch (NumberFormatException ignored) {
            return setting;
        }
    }

    /**
     * Stores the value without validation. Durations are converted to timeticks first, because the
     * store keeps timeticks.
     */
    public void setSettingValue(final long domainId, final String oid, final String value) {
        SettingMibNode node = getSettingNode(oid);

        String valueToSet = node.getType() == PolicySettingType.DURATION
                ? convertMillisecondsToTimeticks(value)
                : value;
        policies.setSettingValue(domainId, oid, valueToSet);
    }

    /**
     * Converts before validating, so the check and the store both see the same timetick value.
     * Validation runs first, so a rejected value is never written.
     */
    public void setSettingValueAndValidate(final long domainId, final String oid, final String value)
            throws PolicyValidationException {
        SettingMibNode node = getSettingNode(oid);

        String valueToSet = node.getType() == PolicySettingType.DURATION
                ? convertMillisecondsToTimeticks(value)
                : value;
        validateSetting(domainId, node, valueToSet);
        policies.setSettingValue(domainId, oid, valueToSet);
    }

    /**
     * Checks the value against the setting's current choices, its range and its locked-on-client
     * flag, all taken from the domain's effective policies.
     */
    private void validateSetting(final long domainId, final SettingMibNode node, final String valueToSet) {
        String oid = node.getOid();

        String[] oids;
        ChoiceSource choiceSource = node.getChoiceSource();
        // A dynamic choice source also needs its table in the effective view, so that table's OID
        // is requested along with the setting.
        if (choiceSource.isDynamic()) {
            oids = new String[]{oid, choiceSource.getTableOid()};
        } else {
            oids = new String[]{oid};
        }

        EffectiveDomainPolicies policies = getEffectiveDomainPolicies(domainId, oids);

        PolicySetting setting = policies.getSetting(oid);
        final List<PolicyChoice> choices = setting.getPolicyChoices();
        PolicyValidationResult validationResult = PolicyUtils.validateValueAndRestrictions(node,
                valueToSet, choices, node.getDefaultPolicy().getRange(), setting.isLockedOnClient());

        // Any result other than VALID_VALUE throws. The exception carries a default message, a
        // localized message and the latest MIB version for the OID.
        if (validationResult != PolicyValidationResult.VALID_VALUE) {
            throw new PolicyValidationException(
                    ResourceUtils.getDefaultResourceString(validationResult.name(), node.getName(), valueToSet),
                    ResourceUtils.getResourceString(validationResult.name()),
                    validationResult, domainId, oid, mibsSupplier.get().getLatestMibVersion(oid));
        }
    }

    /**
     * Integer division drops the remainder: "1505" becomes "150", and "-15" becomes "-1" because
     * Java truncates toward zero. A value that is not a number is passed on unchanged.
     */
    private String convertMillisecondsToTimeticks(final String value) {
        try {
            long milliseconds = Long.parseLong(value);
            long timeticks = milliseconds / MILLIS_PER_TIMETICK;
            return Long.toString(timeticks);
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    /**
     * requireSetting resolves the OID as a setting node before the reset; the OID itself is passed
     * through unchanged.
     */
    public void resetSettingValue(final long domainId, final String oid) {
        policies.resetValue(domainId, requireSetting(oid));
    }

    /**
     * Unlike value changes, the locked-on-client flag applies to both settings and tables.
     */
    public void setLockedOnClient(final long domainId, final String oid, final boolean value) {
        policies.setLockedOnClient(domainId, requireSettingOrTable(oid), value);
    }

    public void resetLockedOnClient(final long domainId, final String oid) {
        policies.resetLockedOnClient(domainId, requireSettingOrTable(oid));
    }

    /**
     * The row id is checked with requireValidRowId before any lookup runs.
     */
    @Transactional(readOnly = true)
    public PolicyTableRow getTableRow(final long domainId, final String oid, final String rowId) {
        return getTableRow(domainId, getTableNode(oid), PolicyTableRow.requireValidRowId(rowId));
    }

    private PolicyTableRow getTableRow(final long domainId, final TableMibNode node,
                                       final String rowId) {
        return getTableRow(getEffectivePolicies(domainId), node, rowId);
    }

    /**
     * Searches only the table's UI rows. If no row has the id, NotFoundException is thrown.
     */
    private PolicyTableRow getTableRow(final MibEffectivePoliciesWrapper effectivePolicies,
                                       final TableMibNode node, final String rowId) {
        PolicyTable table = effectivePolicies.getTable(node);
        return table.getUiRows().stream()
                .filter(r -> r.getId().equals(rowId))
                .findAny()
                .orElseThrow(() -> new NotFoundException(PolicyTableRow.class, rowId));
    }

    /**
     * Stores the row, then reads it back from a new effective view by its generated id. The result
     * therefore shows filled defaults and any generated priority.
     */
    public PolicyTableRow addTableRow(final long domainId, final String oid, final PolicyTableRow row)
            throws AlreadyExistsException {
        TableMibNode node = getTableNode(oid);
        PolicyTableRow[] addedRows = addTableRows(domainId, node, row);
        return getTableRow(domainId, node, addedRows[0].getId());
    }

    public PolicyTableRow addTableRowAndValidate(final long domainId, final String oid, final PolicyTableRow row)
            throws AlreadyExistsException, PolicyTableRowValidationException {
        TableMibNode node = getTableNode(oid);
        PolicyTableRow[] addedRows = addTableRows(domainId, node, row);
        validateTableRow(domainId, oid, null, addedRows[0], node);

        return getTableRow(domainId, node, addedRows[0].getId());
    }

    /**
     * A null row is rejected before the table is touched.
     */
    public PolicyTableRow updateTableRow(final long domainId, final String oid, final String rowId,
                                         final PolicyTableRow row) throws AlreadyExistsException {
        return updateTableRow(domainId, getTableNode(oid), rowId, Objects.requireNonNull(row));
    }

    /**
     * Unlike the add variant, this one validates before anything is written.
     */
    public PolicyTableRow updateTableRowAndValidate(final long domainId, final String oid, final String rowId,
                                                    final PolicyTableRow row)
            throws AlreadyExistsException, PolicyTableRowValidationException {
        TableMibNode node = getTableNode(oid);
        validateTableRow(domainId, oid, rowId, row, node);
        return updateTableRow(domainId, node, rowId, Objects.requireNonNull(row));
    }

    /**
     * Copies the row, binds it to the table node, and validates it against the table's current
     * columns and lock flag. The first non-valid result raises the exception, which carries every
     * result along with the table OID and the row id.
     */
    private void validateTableRow(final long domainId, final String oid, final String id,
                                  final PolicyTableRow row, final TableMibNode tableNode)
                                  throws PolicyTableRowValidationException {
        MibEffectivePoliciesWrapper effectivePolicies = getEffectivePolicies(domainId);
        PolicyTable table = effectivePolicies.getTable(tableNode);
        PolicyTableRow tableRow = PolicyTableRow.Builder.samePolicyTableRowAs(row).tableNode(tableNode)
                .validateAndBuild(tableNode, table.getColumns(), table.isLockedOnClient());
        tableRow.getValidationResults()
                .ifPresent(results -> {
                    Optional<PolicyValidationResult> validationResult = results.stream().filter(v ->
                            v != PolicyValidationResult.VALID_VALUE).findFirst();
                    validationResult.ifPresent(result -> {
                        throw new PolicyTableRowValidationException(ResourceUtils.getDefaultResourceString(result.name(),
                                tableNode.getName(), row),
                                ResourceUtils.getResourceString(result.name()),
                                results, domainId, oid,
                                mibsSupplier.get().getLatestMibVersion(oid), table.getOid(), id);
                    });
                });
    }

    /**
     * Reads the row back by an id computed from the new row's values, because changed index values
     * give the stored row a different id from rowId.
     */
    private PolicyTableRow updateTableRow(final long domainId, final TableMibNode node, final String id,
                                         final PolicyTableRow row) {
        updateTableRows(domainId, node, Collections.singleton(id), Collections.singleton(row));
        return getTableRow(domainId, node, getRowId(row, node));
    }

    /**
     * Works only on the firewall rules table and within the row's own rule profile. Column 1 holds
     * the priority. If the moved row is the one FirewallUtils.isSdr accepts, that row keeps its
     * priority: the rows between it and the target get new priorities on its other side, and the
     * unchanged row is returned.
     */
    public PolicyTableRow moveFirewallTableRow(final long domainId, final String oid, final String rowId,
                                               final RelativePosition position, final String relativeToRowId) {
        AssertUtils.checkParam(PolicyUtils.isFwRulesTable(oid), "Moving rows is only supported for firewall rules");

        MibEffectivePoliciesWrapper effectivePolicies = getEffectivePolicies(domainId);
        TableMibNode tableNode = getTableNode(oid);
        FwProfile fwProfile = new FwProfile(effectivePolicies.getTable(tableNode),
                FirewallUtils.getFwRuleProfile(getTableRow(effectivePolicies, tableNode, rowId)),
                effectivePolicies.getDomainPolicies().getDomainNestingLevel()
        );
        PolicyTableRow rowToMove = fwProfile.getRowByRowId(rowId);
        RowMove move = getRowMove(domainId, rowToMove, position, relativeToRowId, fwProfile);

        if (FirewallUtils.isSdr(rowToMove)) {
            moveRowsBetweenSdrAndTarget(domainId, oid, fwProfile, move);
            return rowToMove;
        }

        return updateTableRow(domainId, tableNode, rowId, rowToMove.changeValue(1, move.getNewPriority()));
    }

    /**
     * Rows accepted by FirewallUtils.isUdr get UdrMove, whose level and end-of-profile checks are
     * looser.
     */
    private RowMove getRowMove(long domainId, PolicyTableRow rowToMove, RelativePosition position,
                               String relativeToRowId,FwProfile fwProfile) {
        return FirewallUtils.isUdr(rowToMove)
                ? new UdrMove(fwProfile, rowToMove, position, relativeToRowId, domainId)
                : new RowMove(fwProfile, rowToMove, position, relativeToRowId, domainId);
    }

    /**
     * Gives new priorities to every row between the moved row and the target, so they end up on
     * the other side of the moved row. Bounds come from the moved row's own index in the direction
     * the rows travel. A missing bound, or one on another nesting level, falls back to the same
     * values as the FwProfile empty-priority constants.
     */
    private void moveRowsBetweenSdrAndTarget(long domainId, String oid, FwProfile fwProfile, RowMove move) {
        List<String> oldRowIds = new ArrayList<>();
        List<PolicyTableRow> movedRows = new ArrayList<>();
        RelativePosition rowsPosition = move.whereToMoveRowsRelativeToSdr();
        String lowerBoundPriority = fwProfile.getPriority(fwProfile.getLowerBound(rowsPosition, move.rowIndex), "!");
        String upperBoundPriority = fwProfile.getPriority(fwProfile.getUpperBound(rowsPosition, move.rowIndex), "?");

        switch (rowsPosition) {
            case BEFORE:
                // Target later in the profile: the rows after the moved row, up to the target's
                // lower bound, are re-prioritised.
                for (int i = move.rowIndex + 1; i <= move.lowerBound.get(); i++) {
                    lowerBoundPriority = addMovedRow(
                            fwProfile, i, oldRowIds, movedRows, lowerBoundPriority, upperBoundPriority);
                }
                break;
            case AFTER:
                // Target earlier: the rows from the target's upper bound up to just before the
                // moved row are re-prioritised.
                for (int i = move.upperBound.get(); i <= move.rowIndex - 1; i++) {
                    lowerBoundPriority = addMovedRow(
                            fwProfile, i, oldRowIds, movedRows, lowerBoundPriority, upperBoundPriority);
                }
                break;
            default:
                break;
        }

        // All changed rows are written in one update. If neither branch adds rows, the update gets
        // empty collections.
        updateTableRows(domainId, oid, oldRowIds, movedRows);
    }

    /**
     * Returns the new priority, and the caller uses it as the next lower bound. Each later row is
     * therefore placed between the previous row's new priority and the fixed upper bound, so the
     * rows keep their relative order.
     */
    private String addMovedRow(FwProfile fwProfile, int i, List<String> oldRowIds, List<PolicyTableRow> newRows,
                               String lowerBoundPriority, String upperBoundPriority) {
        PolicyTableRow row = fwProfile.get(i);
        String newPriority = FloatAsString.between(lowerBoundPriority, upperBoundPriority);
        oldRowIds.add(row.getId());
        newRows.add(row.changeValue(1, newPriority));

        return  newPriority;
    }

    public void addTableRows(final long domainId, final String oid, final PolicyTableRow... rows)
            throws AlreadyExistsException {
        addTableRows(domainId, getTableNode(oid), rows);
    }

    /**
     * Within one call, rows of the same firewall profile share one priority iterator, so each gets
     * a distinct, increasing priority. The domain's effective policies are read lazily: only if
     * some row needs a generated priority, and at most once.
     */
    private PolicyTableRow[] addTableRows(final long domainId, final TableMibNode node, final PolicyTableRow... rows) {
        IntList indexColumns = node.getIndexColumns();

        final Map<String, Iterator<String>> priorityIterators = new HashMap<>();

        Lazy<MibEffectivePoliciesWrapper> lazyEffectivePolicies =
                LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> getEffectivePolicies(domainId));

        // Arrays.stream is sequential. That matters because the lazy value uses
        // LazyThreadSafetyMode.NONE and the iterators sit in a plain HashMap.
        final PolicyTableRow[] rowsWithIds = Arrays.stream(rows)
                .map(r -> fillDefaultValues(r, node, lazyEffectivePolicies, priorityIterators))
                .map(r -> PolicyTableRow.Builder.samePolicyTableRowAs(r).indexValues(r.getIndexValues(indexColumns))
                        .makeId().build())
                .toArray(PolicyTableRow[]::new);
        policies.addTableRows(domainId, node.getOid(), rowsWithIds);
        return rowsWithIds;
    }

    /**
     * Resets only the listed rows; resetAllTableRows below resets the whole table value.
     */
    public void resetTableRows(final long domainId, final String oid, final String... rowIds) {
        policies.resetTableRows(domainId, requireTable(oid), rowIds);
    }

    public void resetAllTableRows(final long domainId, final String oid) {
        policies.resetValue(domainId, requireTable(oid));
    }

    public void updateTableRows(final long domainId, final String oid, final Collection<String> oldRowIds,
                                final Collection<PolicyTableRow> newRows) {
        updateTableRows(domainId, getTableNode(oid), oldRowIds, newRows);
    }

    /**
     * Each new row gets index values and an id rebuilt from the table's index columns. The old ids
     * name the rows being replaced.
     */
    private void updateTableRows(final long domainId, final TableMibNode node, final Collection<String> oldRowIds,
                                 final Collection<PolicyTableRow> newRows) {
        IntList indexColumns = node.getIndexColumns();
        policies.updateTableRows(domainId, node.getOid(), oldRowIds,
                newRows.stream()
                    .map(r -> PolicyTableRow.Builder.samePolicyTableRowAs(r).indexValues(r.getIndexValues(indexColumns))
                        .makeId().build())
                    .toArray(PolicyTableRow[]::new));
    }

    /**
     * Resets recursively from the root OID, so every policy below it in this domain is reset.
     */
    public void resetAll(final long domainId) {
        policies.resetRecursively(domainId, Oid.TELTENO_OID.getNumberedString());
    }

    /**
     * The change object calls back into this instance directly rather than through the Spring
     * proxy. All of its operations therefore run in the transaction opened for this call.
     */
    @Override
    public void change(final ChangeDomainPolicies changes) throws AlreadyExistsException {
        changes.apply(this);
    }

    public void change(final ChangeMultipleDomainPolicies changes) throws AlreadyExistsException {
        changes.apply(this);
    }

    @Transactional(readOnly = true)
    public Set<Domain> getDomainsWithChangedPolicies() {
        return policies.getDomainsWithChangedPolicies();
    }

    public void distribute() throws PolicyValidationException {
        policies.distribute();
    }

    public void discard() {
        policies.discard();
    }

    /**
     * Mono.just evaluates its argument right away, so the export runs as the system user before
     * the pipeline starts. block() waits until the bytes are written. An IOException is rethrown
     * as UncheckedIOException, and the stream is not closed here.
     */
    public void generateCosmosPolicyFile(final long domainId, final String hostIdentity,
                                         final String hostPolicyCounter, final OutputStream out)
            throws PolicyValidationException {
        Host host = Host.host().id(domainId).identity(hostIdentity).build();
        Mono.just(AuthUtils.getAsSystemUser(() -> policies.exportPolicy(host, hostPolicyCounter)))
                .flatMap(cosmosSchemaGenerator::generateSchema)
                .map(DataBufferUtils::dataBufferToBytes)
                .doOnNext(bytes -> {
                    try {
                        out.write(bytes);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .block();
    }

    /**
     * The export runs as the system user; the generator then writes it to out, pretty-printed or
     * not.
     */
    public void generatePolicyFile(final long domainId, final String hostIdentity, final String policyCounter,
                                   final boolean prettyFormat, final OutputStream out)
            throws PolicyValidationException {
        Host host = Host.host().id(domainId).identity(hostIdentity).build();
        PolicyExport policyExport = AuthUtils.getAsSystemUser(() ->
                policies.exportPolicy(host, policyCounter));
        PolicyFileGenerator.generatePolicyFile(policyExport, prettyFormat, out);
    }

    /**
     * Copies the node's row defaults. For a firewall rule row with no priority, slot 1 is replaced
     * by the profile's next generated priority. Only null values in the row are then filled. Two
     * such rows for one profile get between(sdr, next) and then between(first, next).
     */
    private PolicyTableRow fillDefaultValues(PolicyTableRow row, TableMibNode node,
                                             Lazy<MibEffectivePoliciesWrapper> lazyEffectivePolicies,
                                             Map<String, Iterator<String>> priorityIterators) {
        String[] rowDefaults = node.getRowDefaults().toArray(new String[0]);

        if (PolicyUtils.isFwRulesTable(node.getOid()) && priorityIsNotSpecified(row)) {
            String fwRuleProfile = FirewallUtils.getFwRuleProfile(row);
            Iterator<String> priorities = priorityIterators.computeIfAbsent(fwRuleProfile,
                    k -> createNewFwRulePriorityIterator(lazyEffectivePolicies, node, fwRuleProfile));
            rowDefaults[1] = priorities.next();
        }

        return row.fillNullValuesWith(rowDefaults);
    }

    /**
     * A row with fewer than two values, or a null value in column 1, counts as having no priority.
     */
    private boolean priorityIsNotSpecified(final PolicyTableRow row) {
        return row.getValues().size() < 2 || row.getValue(1) == null;
    }

    /**
     * Finds the first row in the profile that FirewallUtils.isSdr accepts; getAsInt throws
     * NoSuchElementException if there is none. The upper bound is the first non-inherited row
     * after that row, or the upper constant if there is no such row. The endless iterator returns
     * between(sdr, upper), then between(previous, upper), and so on.
     */
    private Iterator<String> createNewFwRulePriorityIterator(
            final Lazy<MibEffectivePoliciesWrapper> lazyEffectivePolicies, final TableMibNode node,
            final String fwProfileId) {
        MibEffectivePoliciesWrapper effectivePolicies = lazyEffectivePolicies.getValue();
        PolicyTable fwRulesTable = effectivePolicies.getTable(node);
        FwProfile fwProfile = new FwProfile(fwRulesTable, fwProfileId,
                effectivePolicies.getDomainPolicies().getDomainNestingLevel());
        int sdrRowIndex = IntStream.range(0, fwProfile.size())
                .filter(i -> FirewallUtils.isSdr(fwProfile.get(i)))
                .findFirst()
                .getAsInt();
        PolicyTableRow sdrRow = fwProfile.get(sdrRowIndex);

        Stream<PolicyTableRow> properFwRulesAfterSdr =
                fwProfile.stream().skip(sdrRowIndex + 1).filter(row -> !row.isInherited());
        String firstProperFwRuleAfterSdrPriority = properFwRulesAfterSdr.findFirst()
                .map(FirewallUtils::getFwRulePriority)
                .orElse(FwProfile.EMPTY_PRIORITY_UPPER_BOUND);

        return Stream.iterate(FloatAsString.between(FirewallUtils.getFwRulePriority(sdrRow),
                firstProperFwRuleAfterSdrPriority),
                priority -> FloatAsString.between(priority, firstProperFwRuleAfterSdrPriority)).iterator();
    }

    /**
     * Rebuilt from the store on every call with no caching, so each read sees the writes made
     * earlier in the same transaction.
     */
    private MibEffectivePoliciesWrapper getEffectivePolicies(final long domainId) {
        return new MibEffectivePoliciesWrapper(EffectivePolicies.effectivePolicies(policies.getDomainPolicies(domainId)));
    }

    /**
     * Builds a throwaway copy bound to the node only to read the id it would receive.
     */
    private String getRowId(PolicyTableRow row, TableMibNode node) {
        return PolicyTableRow.Builder.samePolicyTableRowAs(row).tableNode(node).makeId().build().getId();
    }

    /**
     * The node lookup runs only to resolve the OID as a setting; the OID is returned unchanged.
     */
    private String requireSetting(final String oid) {
        getSettingNode(oid);
        return oid;
    }

    private String requireTable(final String oid) {
        getTableNode(oid);
        return oid;
    }

    /**
     * Resolves the OID as any MibNode and accepts it only if it is a setting or a table; otherwise
     * it throws IllegalArgumentException.
     */
    private String requireSettingOrTable(final String oid) {
        MibNode node = mibsSupplier.get().getNode(MibNode.class, oid, -1);
        if (node instanceof SettingMibNode || node instanceof TableMibNode) {
            return oid;
        }
        throw new IllegalArgumentException(
                "OID=\"" + oid + "\" does not reference a SettingMibNode or a TableMibNode");
    }

    private TableMibNode getTableNode(final String oid) {
        return mibsSupplier.get().getNode(TableMibNode.class, oid, -1);
    }

    private SettingMibNode getSettingNode(final String oid) {
        return mibsSupplier.get().getNode(SettingMibNode.class, oid, -1);
    }

    private Optional<MibNode> getOptionalMibNode(final String oid) {
        return mibsSupplier.get().getOptionalNode(MibNode.class, oid, -1);
    }

    /**
     * Checks a requested move within one profile and works out where the row lands. The
     * constructor looks up both rows (NotFoundException for an unknown id), checks the row's
     * nesting level, finds the target's neighbours, and rejects the move if it has none. The
     * overridable checks run during construction, so any field they read must be set before they
     * are called.
     */
    private static class RowMove {
        final FwProfile fwProfile;
        protected final PolicyTableRow row;
        final PolicyTableRow relativeToRow;
        protected final RelativePosition position;
        final int rowIndex;
        final int relativeToRowIndex;
        /**
         * Indices of the target's neighbours for the given position. A neighbour is empty if
         * RelativePosition gives none or if that row is not on the domain's nesting level.
         */
        final Optional<Integer> lowerBound;
        final Optional<Integer> upperBound;

        RowMove(final FwProfile fwProfile, final PolicyTableRow row,
                final RelativePosition position, final String relativeToRowId, final long domainId) {
            this.fwProfile = fwProfile;
            this.row = row;
            this.relativeToRow = fwProfile.getRowByRowId(relativeToRowId);
            this.position = position;
            this.rowIndex = fwProfile.getRowIndexByRowId(row.getId());
            this.relativeToRowIndex = fwProfile.getRowIndexByRowId(relativeToRowId);

            if (!isAdmissibleRowLevel()) {
                throw cannotMoveOnDomainLevelException(row.getId(), domainId, fwProfile.getDomainNestingLevel());
            }

            this.lowerBound = fwProfile.getLowerBound(position, relativeToRowIndex);
            this.upperBound = fwProfile.getUpperBound(position, relativeToRowIndex);

            if (!isAllowedMove()) {
                throw cannotMoveToException(row.getId(), position, relativeToRowId);
            }
        }

        /**
         * A plain row can be moved only on the nesting level where it was added.
         */
        protected boolean isAdmissibleRowLevel() {
            return FirewallUtils.getFwRuleNestingLevel(row) == fwProfile.getDomainNestingLevel();
        }

        /**
         * A move is allowed when at least one neighbour of the target position is on the domain's
         * level.
         */
        protected boolean isAllowedMove() {
            return lowerBound.isPresent() || upperBound.isPresent();
        }

        private IllegalArgumentException cannotMoveOnDomainLevelException(final String rowId, final long domainId,
                                                                          final int domainNestingLevel) {
            return new IllegalArgumentException(
                    "Cannot move row [rowId=\"" + rowId + "\"] on domain [domainId=" + domainId
                            + ", nestingLevel=" + domainNestingLevel + "], row can be moved on the same domain level "
                            + "where it was added");
        }

        private IllegalArgumentException cannotMoveToException(final String rowId, final RelativePosition position,
                                                               final String relativeToRowId) {
            return new IllegalArgumentException(
                    "Cannot move row [rowId=\"" + rowId + "\"] " + StringUtils.toLowerCase(position.toString())
                            + " [relativeToRowId=\"" + relativeToRowId + "\"], "
                            + "row can be moved only around sub-domain rows placeholder");
        }

        /**
         * The new priority lies between the two neighbours' priorities; a missing side uses the
         * matching empty-priority constant.
         */
        protected String getNewPriority() {
            String lowerBoundPriority = fwProfile.getPriority(lowerBound, FwProfile.EMPTY_PRIORITY_LOWER_BOUND);
            String upperBoundPriority = fwProfile.getPriority(upperBound, FwProfile.EMPTY_PRIORITY_UPPER_BOUND);

            return FloatAsString.between(lowerBoundPriority, upperBoundPriority);
        }

        /**
         * If the target comes later than the row, the rows in between go BEFORE it; otherwise,
         * equal indices included, they go AFTER.
         */
        RelativePosition whereToMoveRowsRelativeToSdr() {
            return relativeToRowIndex > rowIndex ? RelativePosition.BEFORE : RelativePosition.AFTER;
        }
    }

    /**
     * Accepts rows from the domain's own or outer nesting levels, and also moves to either end of
     * the profile.
     */
    private static class UdrMove extends RowMove {
        UdrMove(final FwProfile fwProfile, final PolicyTableRow row,
                final RelativePosition position, final String relativeToRowId, final long domainId) {
            super(fwProfile, row, position, relativeToRowId, domainId);
        }

        @Override
        protected boolean isAdmissibleRowLevel() {
            return FirewallUtils.getFwRuleNestingLevel(row) <= fwProfile.getDomainNestingLevel();
        }

        @Override
        protected boolean isAllowedMove() {
            return isMoveToNegInf() || isMoveToPosInf() || super.isAllowedMove();
        }

        /**
         * True when the position is BEFORE and RelativePosition gives no lower bound for the
         * target index, even before the nesting-level filter.
         */
        private boolean isMoveToNegInf() {
            return position == RelativePosition.BEFORE && !position.getLowerBound(relativeToRowIndex).isPresent();
        }

        /**
         * True when the position is AFTER and RelativePosition gives no upper bound within the
         * last index of the profile.
         */
        private boolean isMoveToPosInf() {
            return position == RelativePosition.AFTER
                    && !position.getUpperBound(relativeToRowIndex, fwProfile.size() - 1).isPresent();
        }

        private boolean isTargetRowOnDifferentNestingLevelThanDomain() {
            return fwProfile.getDomainNestingLevel() != FirewallUtils.getFwRuleNestingLevel(relativeToRow);
        }

        /**
         * Moving to the start next to a row from another level gives the lower constant, and
         * moving to the end gives the upper constant. All other moves fall back to the
         * neighbour-based priority.
         */
        @Override
        protected String getNewPriority() {
            if (isMoveToNegInf() && isTargetRowOnDifferentNestingLevelThanDomain()) {
                return FwProfile.EMPTY_PRIORITY_LOWER_BOUND;
            } else if (isMoveToPosInf()) {
                return FwProfile.EMPTY_PRIORITY_UPPER_BOUND;
            }

            return super.getNewPriority();
        }
    }

    /**
     * The UI rows of one firewall rule profile, in table order, together with the domain's nesting
     * level. The constructor collects the matching rows straight into this list.
     */
    private static final class FwProfile extends ArrayList<PolicyTableRow> {
        private static final long serialVersionUID = -8474932125198317880L;
        /**
         * Fallback priorities used when there is no neighbour row on one side.
         */
        private static final String EMPTY_PRIORITY_LOWER_BOUND = "!";
        private static final String EMPTY_PRIORITY_UPPER_BOUND = "?";

        private final int domainNestingLevel;

        FwProfile(final PolicyTable table, final String fwProfile, final int domainNestingLevel) {
            this.domainNestingLevel = domainNestingLevel;
            table.getUiRows().stream().filter(r -> FirewallUtils.getFwRuleProfile(r).equals(fwProfile))
                    .collect(Collectors.toCollection(() -> this));
        }

        int getDomainNestingLevel() {
            return domainNestingLevel;
        }

        /**
         * Positions are indices in this profile list, not in the full table. An unknown id throws
         * NotFoundException.
         */
        int getRowIndexByRowId(final String rowId) {
            return IntStream.range(0, size())
                    .filter(i -> rowId.equals(get(i).getId()))
                    .findAny()
                    .orElseThrow(() -> new NotFoundException(PolicyTableRow.class, rowId));
        }

        PolicyTableRow getRowByRowId(final String rowId) {
            return get(getRowIndexByRowId(rowId));
        }

        Optional<Integer> getLowerBound(final RelativePosition position, final int relativeToRowIndex) {
            return emptyIfDifferentNestingLevel(position.getLowerBound(relativeToRowIndex));
        }

        Optional<Integer> getUpperBound(RelativePosition position, int relativeToRowIndex) {
            return emptyIfDifferentNestingLevel(position.getUpperBound(relativeToRowIndex, size() - 1));
        }

        /**
         * Keeps an index only if that row is on the domain's nesting level.
         */
        private Optional<Integer> emptyIfDifferentNestingLevel(final Optional<Integer> rowIndex) {
            return rowIndex
                    .filter(i -> FirewallUtils.getFwRuleNestingLevel(get(i)) == domainNestingLevel);
        }

        /**
         * Returns the priority of the row at the index, or defaultPriority when there is no index.
         */
        String getPriority(final Optional<Integer> rowIndex, final String defaultPriority) {
            return rowIndex.map(this::get).map(FirewallUtils::getFwRulePriority).orElse(defaultPriority);
        }
    }
}
