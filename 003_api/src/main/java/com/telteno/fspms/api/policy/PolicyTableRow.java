/*
 * Holds one immutable row of a policy table: its cell strings, the inherited, added and changed
 * flags, an optional id and per-cell validation results. Rows are made through the nested Builder.
 * It either takes complete values or assembles them from index values, non-index values and column
 * defaults read from a TableNodeAtVersion or TableMibNode. It then marks every cell valid or
 * checks each cell against its column. Row ids are the SHA-256 digest of the JSON form of the
 * index values, Base64url-encoded, and each row precomputes its cells' UTF-8 bytes and decimal
 * byte lengths for writing into a DataBuffer.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.IntList;
import com.telteno.fspms.api.mib.ColumnMibNode;
import com.telteno.fspms.api.mib.TableMibNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.core.io.buffer.DataBuffer;

public class PolicyTableRow implements Serializable {

    /**
     * A SHA-256 digest is 32 bytes, and unpadded Base64 needs ceil(32 * 4 / 3) = 43 characters for
     * it, so every id from getPolicyRowId has this length.
     */
    public static final int POLICY_TABLE_ROW_ID_LENGTH = 43;
    /**
     * The character class is the URL-safe Base64 alphabet used by Builder.BASE64_ENCODER, anchored
     * so the whole string must match.
     */
    public static final String POLICY_TABLE_ROW_ID_REGEX = "^[A-Za-z0-9-_]{" + POLICY_TABLE_ROW_ID_LENGTH + "}$";

    /**
     * Hashes the JSON text of the index list as UTF-8 and encodes the digest with the unpadded
     * URL-safe encoder, so equal index lists in the same order always give the same 43-character
     * id.
     */
    public static String getPolicyRowId(List<String> indices) {
        MessageDigest digest = SecurityUtils.getStandardMessageDigest(DigestAlgorithm.SHA256);
        return Builder.BASE64_ENCODER.encodeToString(digest.digest(JsonUtils.toJson(indices).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Wraps the single index in a one-element list, so this gives the same id as the list overload
     * called with that one value.
     */
    public static String getPolicyRowId(String index) {
        return getPolicyRowId(Collections.singletonList(index));
    }

    private static final Pattern policyTableRowIdPattern = Pattern.compile(POLICY_TABLE_ROW_ID_REGEX);

    /**
     * A null id throws NullPointerException before the pattern is tried; a non-matching id fails
     * checkParam with a message naming both the id and the regex, and a valid id is returned
     * unchanged so the call can be used inline.
     */
    public static String requireValidRowId(final String id) {

        Objects.requireNonNull(id);
        AssertUtils.checkParam(isValidRowId(id), "rowId=\"" + id + "\" does not match rowIdRegex=\"" + POLICY_TABLE_ROW_ID_REGEX + "\"");
        return id;
    }

    public static boolean isValidRowId(final String id) {
        return policyTableRowIdPattern.matcher(id).matches();
    }

    private static final long serialVersionUID = -6011285479476627514L;

    private final String id;
    private final boolean inherited;
    private final boolean added;
    private final boolean changed;
    private final List<String> values;
    /**
     * Transient because Optional is not Serializable; writeObject and readObject carry the list in
     * its place.
     */
    private transient Optional<List<PolicyValidationResult>> validationResults;

    /**
     * Decimal ASCII text of each cell's UTF-8 byte length, index-aligned with valueBytes; for
     * example a cell "héllo" is 6 bytes, stored as the single byte for '6'.
     */
    private final transient byte[][] valueLengthBytes;
    /**
     * UTF-8 bytes of each cell, with a null cell stored as an empty array.
     */
    private final transient byte[][] valueBytes;

    /**
     * Copies the builder's list into an unmodifiable list, so later changes to the builder's list
     * do not reach the row; a null values list throws NullPointerException, and null validation
     * results become an empty Optional.
     */
    public PolicyTableRow(Builder b) {
        id = b.id;
        inherited = b.inherited;
        added = b.added;
        changed = b.changed;
        values = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(b.values)));
        validationResults = Optional.ofNullable(b.validationResults);
        valueBytes = values.stream()
                           .map(s -> s != null ? StringUtils.getUtf8Bytes(s) : ArrayUtils.EMPTY_BYTE_ARRAY)
                           .toArray(byte[][]::new);
        valueLengthBytes = Arrays.stream(valueBytes)
                                 .mapToInt(bytes -> bytes.length)
                                 .mapToObj(Integer::toString)
                                 .map(StringUtils::getAsciiBytes)
                                 .toArray(byte[][]::new);
    }

    public String getId() {
        return id;
    }

    public boolean isInherited() {
        return inherited;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isChanged() {
        return changed;
    }

    public List<String> getValues() {
        return values;
    }

    public String getValue(int index) {
        return values.get(index);
    }

    public String[] valuesToArray() {
        return values.toArray(new String[0]);
    }

    public Optional<List<PolicyValidationResult>> getValidationResults() {
        return validationResults;
    }

    /**
     * Rebuilds through the Builder, so the new row keeps inherited and changed, takes the Builder
     * defaults for id (null) and added (false), and is marked all-valid by build(). An index
     * outside 0..size-1 throws ArrayIndexOutOfBoundsException.
     */
    public PolicyTableRow changeValue(int valueIndex, String newValue) {
        String[] newValues = valuesToArray();
        newValues[valueIndex] = newValue;
        return Builder.policyTableRow()
            .inherited(inherited)
            .changed(changed)
            .values(newValues)
            .build();
    }

    /**
     * Non-null cells of this row win and null cells take the argument at the same position. For
     * example values [null, "b"] with arguments ("x", "y", "z") give ["x", "b", "z"]. If fewer
     * arguments than cells are given, copyOf pads with nulls, so unmatched null cells stay null.
     */
    public PolicyTableRow fillNullValuesWith(String... newValues) {
        String[] mergedValues = Arrays.copyOf(newValues, Math.max(newValues.length, values.size()));
        for (int i=0; i<values.size(); ++i) {
            String value = values.get(i);
            if (value != null) {
                mergedValues[i] = value;
            }
        }
        return Builder.policyTableRow()
                .inherited(inherited)
                .changed(changed)
                .values(mergedValues)
                .build();
    }

    /**
     * Reads cells in the given column order, turning null cells into "". For example values [null,
     * "b", "c"] with columns [0, 2] give ["", "c"]. The order check runs after each read, so
     * columns [2, 1] read cell 2, then cell 1, and only then throw.
     */
    public List<String> getIndexValues(int[] indexColumns) {
        List<String> indexValues = new ArrayList<>(indexColumns.length);
        int prevIndex = -1;
        for (int i : indexColumns) {
            indexValues.add(values.get(i) != null ? values.get(i) : "");
            if (i <= prevIndex) {
                throw new IllegalArgumentException("Index column indices must be unique numbers in ascending order");
            }
            prevIndex = i;
        }
        return indexValues;
    }

    /**
     * Returns the cells that are not index columns, keeping nulls as they are. For example values
     * [a, b, c, d] with columns [0, 2] remove index 2 to give [a, b, d], then index 0 to give [b,
     * d].
     */
    public List<String> getNonIndexValues(int[] indexColumns) {
        // values is unmodifiable, so work on a copy; remove from the end so earlier indices stay valid
        List<String> nonIndexValues = new ArrayList<>(values);
        // Starting at MAX_VALUE lets the first column from the end pass, and any later one that is
        // not strictly smaller throws.
        int prevIndex = Integer.MAX_VALUE;
        for (int i = indexColumns.length; --i >= 0; ) {
            int j = indexColumns[i];
            if (j >= prevIndex) {
                throw new IllegalArgumentException("Index column indices must be unique numbers in ascending order");
            }
            // With an int argument, List.remove removes by position, not by value.
            nonIndexValues.remove(j);
            prevIndex = j;
        }
        return nonIndexValues;
    }

    /**
     * Same logic as the int[] overload, reading the columns through IntList.getInt.
     */
    public List<String> getIndexValues(IntList indexColumns) {
        List<String> indexValues = new ArrayList<>(indexColumns.size());
        int prevIndex = -1;
        for (int i = 0, size = indexColumns.size(); i < size; i++) {
            int j = indexColumns.getInt(i);
            indexValues.add(values.get(j) != null ? values.get(j) : "");
            if (j <= prevIndex) {
                throw new IllegalArgumentException("Index column indices must be unique numbers in ascending order");
            }
            prevIndex = j;
        }
        return indexValues;
    }

    /**
     * Same removal from the end as the int[] overload, reading the columns through IntList.getInt.
     */
    public List<String> getNonIndexValues(IntList indexColumns) {
        // values is unmodifiable, so work on a copy; remove from the end so earlier indices stay valid
        List<String> nonIndexValues = new ArrayList<>(values);
        int prevIndex = Integer.MAX_VALUE;
        for (int i = indexColumns.size(); --i >= 0; ) {
            int j = indexColumns.getInt(i);
            if (j >= prevIndex) {
                throw new IllegalArgumentException("Index column indices must be unique numbers in ascending order");
            }
            nonIndexValues.remove(j);
            prevIndex = j;
        }
        return nonIndexValues;
    }

    /**
     * Writes the precomputed decimal length text of the cell at index; the index must be within
     * 0..values.size()-1.
     */
    public void addValueLengthBytes(int index, DataBuffer bytes) {
        bytes.write(valueLengthBytes[index]);
    }

    /**
     * Writes the precomputed UTF-8 bytes of the cell at index, an empty write for a null cell.
     */
    public void addValueBytes(int index, DataBuffer bytes) {
        bytes.write(valueBytes[index]);
    }

    /**
     * id and validation results take no part in equality, so two rows with the same flags and
     * values are equal even when their ids differ; hashCode uses the same four fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyTableRow)) return false;
        PolicyTableRow that = (PolicyTableRow) o;
        return Objects.equals(inherited, that.inherited) &&
                Objects.equals(added, that.added) &&
                Objects.equals(changed, that.changed) &&
                Objects.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inherited, added, changed, values);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    /**
     * The list is copied into an ArrayList so the stream gets a serializable list whatever list
     * type is held; an empty Optional is written as null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(validationResults.map(ArrayList::new).orElse(null));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must read in the same order writeObject wrote: the default fields first, then the list,
        // whose null turns back into an empty Optional.
        in.defaultReadObject();
        validationResults = Optional.ofNullable((List<PolicyValidationResult>) in.readObject());
    }

    public static class Builder {

        /**
         * URL-safe alphabet without '=' padding, giving the 43-character ids that
         * POLICY_TABLE_ROW_ID_REGEX accepts.
         */
        public static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder().withoutPadding();

        public static Builder policyTableRow() {
            return new Builder();
        }

        public static PolicyTableRow policyTableRow(String... values) {
            return policyTableRow().values(values).build();
        }

        public static PolicyTableRow policyTableRow(List<String> values) {
            return policyTableRow().values(values).build();
        }

        /**
         * Copies every field, including validation results, but build() replaces them with
         * all-valid results, and only the validateAndBuild methods recompute them.
         */
        public static Builder samePolicyTableRowAs(PolicyTableRow averageRow) {
            return policyTableRow()
                    .id(averageRow.id)
                    .inherited(averageRow.inherited)
                    .added(averageRow.added)
                    .changed(averageRow.changed)
                    .values(averageRow.values.toArray(new String[0]))
                    .validationResults(averageRow.validationResults);
        }

        private String id = null;
        /**
         * Rows are inherited unless the caller says otherwise.
         */
        private boolean inherited = true;
        private boolean added = false;
        private boolean changed = false;
        /**
         * An empty list here, together with index or non-index values, is what makes requiresMerge
         * choose assembling values from parts.
         */
        private List<String> values = Collections.emptyList();

        private TableNodeAtVersion nodeAtVersion;
        private TableMibNode node;

        private List<String> indexValues;
        private List<String> nonIndexValues;
        /**
         * -1 means not set; mergeValues and adjustColumnCount then take the column count from the
         * table node.
         */
        private int rowFieldCount = -1;

        private List<PolicyValidationResult> validationResults;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder inherited(boolean inherited) {
            this.inherited = inherited;
            return this;
        }

        public Builder added(boolean added) {
            this.added = added;
            return this;
        }

        public Builder changed(boolean changed) {
            this.changed = changed;
            return this;
        }

        public Builder values(List<String> values) {
            this.values = values;
            return this;
        }

        public Builder values(String... values) {
            this.values = Arrays.asList(values);
            return this;
        }

        /**
         * Writes through to the list given to values(...), so that list must support set; a list
         * from values(String...) does, but the default empty list does not.
         */
        public Builder changeValue(int index, String newValue) {
            values.set(index, newValue);
            return this;
        }

        public Builder tableNode(TableNodeAtVersion nodeAtVersion) {
            this.nodeAtVersion = nodeAtVersion;
            return this;
        }

        public Builder tableNode(TableMibNode node) {
            this.node = node;
            return this;
        }

        public Builder indexValues(List<String> indexValues) {
            this.indexValues = indexValues;
            return this;
        }

        public Builder indexValues(String... indexValues) {
            this.indexValues = Arrays.asList(indexValues);
            return this;
        }

        public Builder nonIndexValues(List<String> nonIndexValues) {
            this.nonIndexValues = nonIndexValues;
            return this;
        }

        public Builder nonIndexValues(String... nonIndexValues) {
            this.nonIndexValues = Arrays.asList(nonIndexValues);
            return this;
        }

        public Builder rowFieldCount(int rowFieldCount) {
            this.rowFieldCount = rowFieldCount;
            return this;
        }

        /**
         * When no index values were given, they are read from the current values. This goes
         * through a throwaway row, so null cells count as "", and the index columns come from
         * nodeAtVersion if set, else from node, one of which must be set.
         */
        public Builder makeId() {
            List<String> indexValues = this.indexValues;
            if (indexValues == null) {
                IntList indexColumns = (nodeAtVersion != null)
                        ? new IntList(nodeAtVersion.getIndexColumns())
                        : node.getIndexColumns();
                indexValues = policyTableRow().values(values).build().getIndexValues(indexColumns);
            }
            id(getPolicyRowId(indexValues));
            return this;
        }

        /**
         * Requires nodeAtVersion to be set; values are first merged or resized to the column count
         * so that every column validated has a cell.
         */
        public PolicyTableRow validateAndBuild(final Function<TableNodeAtVersion, PolicyTable> tableRetriever,
                final Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache, boolean isLockedOnClient) {
            mergeRowValuesIfNeeded();
            performValidation(tableRetriever, choiceSourceCache, isLockedOnClient);
            return new PolicyTableRow(this);
        }

        public PolicyTableRow validateAndBuild(TableMibNode table, final List<PolicyTableColumn> columns, boolean isLockedOnClient) {
            List<ColumnMibNode> columnNodes = table.getColumnNodes();
            return validateAndBuild(columnNodes, columns, isLockedOnClient);
        }

        /**
         * columns must be index-aligned with columnNodes, and both must have at least as many
         * entries as values after merging.
         */
        public PolicyTableRow validateAndBuild(List<ColumnMibNode> columnNodes, final List<PolicyTableColumn> columns, boolean isLockedOnClient) {
            mergeRowValuesIfNeeded();
            performValidation(columnNodes, columns, isLockedOnClient);
            return new PolicyTableRow(this);
        }

        /**
         * An empty Optional leaves any earlier results in place rather than clearing them.
         */
        private Builder validationResults(Optional<List<PolicyValidationResult>> validationResultsOpt) {
            validationResultsOpt.ifPresent(results -> validationResults = results);
            return this;
        }

        /**
         * Marks every cell valid without checking it, discarding any results set before.
         */
        public PolicyTableRow build() {
            mergeRowValuesIfNeeded();
            setAllValid();
            return new PolicyTableRow(this);
        }

        /**
         * Either assembles values from index and non-index parts, or resizes complete values to
         * the column count.
         */
        private void mergeRowValuesIfNeeded() {
            if (requiresMerge()) {
                mergeValues();
            } else {
                adjustColumnCount();
            }
        }

        private boolean requiresMerge() {
            return values.isEmpty() && (indexValues != null || nonIndexValues != null);
        }

        /**
         * Fills the row column by column: index columns take the next index value, other columns
         * the next non-index value, and columns left over take the column default, from
         * nodeAtVersion if set, else from node. For example with 4 columns, index columns [0],
         * index values ["k"] and non-index values ["x"], the result is [k, x, default of 2,
         * default of 3].
         */
        private void mergeValues() {
            AssertUtils.checkParam(nodeAtVersion != null || node != null, "Missing MIB node"); //$NON-NLS-1$
            // Both the index and the non-index values are required, even though only one of them
            // is enough for requiresMerge to call this.
            AssertUtils.checkParam(nodeAtVersion == null || nodeAtVersion.getMibVersion() >= 0, "MIB version must be >= 0"); //$NON-NLS-1$
            AssertUtils.checkParam(indexValues != null, "Missing index values"); //$NON-NLS-1$
            AssertUtils.checkParam(nonIndexValues != null, "Missing non-index values"); //$NON-NLS-1$

            IntList indexColumns = (nodeAtVersion != null)
                    ? new IntList(nodeAtVersion.getIndexColumns())
                    : node.getIndexColumns();
            if (rowFieldCount == -1) {
                rowFieldCount = nodeAtVersion != null ? nodeAtVersion.getColumnCount() : node.getColumnCount();
            }
            List<ColumnMibNode> columns = (node != null) ? node.getColumnNodes() : null;

            // Cells start as "", so a column whose node returns no leaf, or that lies past the
            // node's column list, stays empty.
            values = new ArrayList<>(rowFieldCount);
            values.addAll(Collections.nCopies(rowFieldCount, ""));

            for (int i = 0, j = 0, k = 0; i < rowFieldCount; i++) {
                // Each index column draws the next index value by position, so indexValues must
                // have one entry per index column; too few throws IndexOutOfBoundsException.
                if (indexColumns.indexOf(i) != -1) {
                    values.set(i, indexValues.get(j++));
                } else if (k < nonIndexValues.size()) {
                    values.set(i, nonIndexValues.get(k++));
                } else if (nodeAtVersion != null) {
                    MIBLeaf columnsNode = nodeAtVersion.getColumnNode(i);
                    if (columnsNode != null) {
                        values.set(i, columnsNode.getDefaultValue());
                    }
                } else if (i < columns.size()) {
                    values.set(i, columns.get(i).getDefaultPolicy().getValue());
                }
            }
        }

        /**
         * With no explicit count and no node, values are left as they are. Longer values are cut
         * to a subList view of the first rowFieldCount entries; shorter ones are padded. For
         * example 2 values and a count of 4 gain defaults for columns 2 and 3.
         */
        private void adjustColumnCount() {
            if (rowFieldCount == -1 && (nodeAtVersion != null || node != null)) {
                rowFieldCount = nodeAtVersion != null ? nodeAtVersion.getColumnCount() : node.getColumnCount();
            }
            if (rowFieldCount != -1 && values.size() != rowFieldCount) {
                if (values.size() < rowFieldCount) {
                    padValuesWithDefaults();
                } else {
                    values = values.subList(0, rowFieldCount);
                }
            }
        }

        private void padValuesWithDefaults() {
            // Copied first because values may be fixed-size (from Arrays.asList) or unmodifiable,
            // and those reject add.
            values = new ArrayList<>(values);

            for (int i = values.size(); i < rowFieldCount; i++) {
                // Each added cell takes the column default, from nodeAtVersion when it is set and
                // else from node's column list, or "" when that column has no node.
                if (nodeAtVersion != null) {
                    MIBLeaf columnNode = nodeAtVersion.getColumnNode(i);
                    if (columnNode != null) {
                        values.add(columnNode.getDefaultValue());
                    } else {
                        values.add("");
                    }
                } else {
                    List<ColumnMibNode> columns = node.getColumnNodes();
                    if (i < columns.size()) {
                        values.add(columns.get(i).getDefaultPolicy().getValue());
                    } else {
                        values.add("");
                    }
                }
            }
        }

        private void setAllValid() {
            // One VALID_VALUE per cell, so the results list is always as long as values.
            validationResults = Collections.nCopies(values.size(), PolicyValidationResult.VALID_VALUE);
        }

        /**
         * Each column's restriction is resolved from its setting at this MIB version through
         * tableRetriever and choiceSourceCache, then checked together with the cell value, giving
         * one result per column in column order.
         */
        private Builder performValidation(final Function<TableNodeAtVersion, PolicyTable> tableRetriever,
                final Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache, boolean lockedOnClient) {
            Objects.requireNonNull(nodeAtVersion);
            int columnCount = nodeAtVersion.getColumnCount();
            int mibVersion = nodeAtVersion.getMibVersion();
            validationResults = IntStream
                    .range(0, columnCount)
                    .mapToObj(i -> {
                        MIBLeaf columnNode = nodeAtVersion.getColumnNode(i);
                        String cellValue = values.get(i);
                        PolicyRestriction restriction = MibEffectivePoliciesWrapper.getRestriction(
                                new SettingNodeAtVersion(columnNode, mibVersion), tableRetriever, choiceSourceCache);
                        return PolicyUtils.validateValueAndRestrictions(columnNode, cellValue, restriction, lockedOnClient);
                    })
                    .collect(Collectors.toList());
            return this;
        }

        /**
         * Checks each cell against its column node and against the choices and range of the
         * PolicyTableColumn at the same position, giving one result per column node.
         */
        private Builder performValidation(List<ColumnMibNode> columnNodes,
                final List<PolicyTableColumn> columns, boolean lockedOnClient) {
            int columnCount = columnNodes.size();
            validationResults = IntStream
                    .range(0, columnCount)
                    .mapToObj(i -> {
                        ColumnMibNode columnNode = columnNodes.get(i);
                        PolicyTableColumn column = columns.get(i);
                        String cellValue = values.get(i);
                        List<PolicyChoice> choices = column.getPolicyChoices();
                        PolicyRange range = column.getRange();
                        return PolicyUtils.validateValueAndRestrictions(columnNode, cellValue, choices, range, lockedOnClient);
                    })
                    .collect(Collectors.toList());
            return this;
        }
    }
}
