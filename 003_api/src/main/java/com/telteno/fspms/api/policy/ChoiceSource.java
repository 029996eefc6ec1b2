package com.telteno.fspms.api.policy;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.mib.TableMibNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Declarative definition of the source of choice dropdowns: where to obtain the data for table choice values,
 * and how exactly it maps to the human-readable labels.
 */
public final class ChoiceSource {

    /**
     * The special legacy MIB choice source.
     */
    public static final ChoiceSource MIB = Builder.tableChoiceSource().tableOid("0").build();

    private final String tableOid;
    private final transient TableMibNode tableMibNode;

    private final int idColumnIndex;
    private final int nameColumnIndex;
    private final boolean treatAsRequired;

    private final List<String> rowFieldRegexes;   // equals and hashCode
    /**
     * Transient, and kept beside the regex strings, which carry equality and hashing.
     */
    private final transient List<Predicate<String>> rowFieldFilters;  // Predicate does not define equals and hashCode

    private ChoiceSource(Builder builder) {
        this.tableOid = Objects.requireNonNull(builder.tableOid);
        this.tableMibNode = builder.tableMibNode;
        this.idColumnIndex = builder.idColumnIndex;
        this.nameColumnIndex = builder.nameColumnIndex;
        this.treatAsRequired = builder.treatAsRequired;
        this.rowFieldRegexes = builder.rowFieldRegexes;
        this.rowFieldFilters = builder.rowFieldFilters;
    }

    public boolean isDynamic() {
        // Identity comparison: only the MIB constant itself is non-dynamic, even if another source
        // equals it.
        return this != MIB;
    }

    public String getTableOid() {
        return tableOid;
    }

    public TableMibNode getTableMibNode() {
        return tableMibNode;
    }

    public List<PolicyChoice> createChoices(Stream<String[]> rows, boolean required) {
        // An id column index of -1 (the builder default) means no source is defined, and the
        // result is null rather than an empty list.
        if (idColumnIndex == -1) {
            return null;
        }

        Stream<PolicyChoice> choiceStream = rows
                .filter(this::rowMatches)
                .map(row -> {
                    String id = row[idColumnIndex];
                    // An empty name is treated as missing.
                    String name = StringUtils.normalizeEmptyToNull(row[nameColumnIndex]);
                    if (name == null && org.apache.commons.lang3.StringUtils.isBlank(id)) {
                        // A blank id without a name gets a single-space label
                        name = " ";
                    }

                    return PolicyChoice.Builder.policyChoice()
                            .name(name)
                            .value(id)
                            .build();
                })
                .distinct();

        // An empty choice with value "" and label " " is put first unless either this source or
        // the caller marks the value as required.
        if (!treatAsRequired && !required) {
            choiceStream = Stream.concat(Stream.of(PolicyChoice.Builder.policyChoice()
                    .name(" ")
                    .value("")
                    .build()), choiceStream);
        }

        return choiceStream.collect(Collectors.toList());
    }

    private boolean rowMatches(String[] values) {
        final List<Predicate<String>> filters = rowFieldFilters;
        // Filters line up with columns by index; columns without a filter, a null filter slot, or
        // beyond the filter list always pass. A row shorter than the filter list is checked only
        // on the columns it has.
        for (int i = 0; i < values.length && i < filters.size(); i++) {
            final Predicate<String> filter = filters.get(i);
            if (filter != null && !filter.test(values[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ChoiceSource)) {
            return false;
        }

        final ChoiceSource that = (ChoiceSource) o;

        return idColumnIndex == that.idColumnIndex
                && nameColumnIndex == that.nameColumnIndex
                && treatAsRequired == that.treatAsRequired
                && Objects.equals(tableOid, that.tableOid)
                && Objects.equals(tableMibNode, that.tableMibNode)
                && Objects.equals(rowFieldRegexes, that.rowFieldRegexes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableOid, tableMibNode, idColumnIndex, nameColumnIndex, treatAsRequired, rowFieldRegexes);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    public static final class Builder {

        public static Builder tableChoiceSource() {
            return new Builder();
        }

        private String tableOid;
        private TableMibNode tableMibNode;
        private int idColumnIndex = -1; // Presence of ID column index defines if ChoiceSource has any sources defined
        private int nameColumnIndex;
        private boolean treatAsRequired;
        private final List<String> rowFieldRegexes = new ArrayList<>();
        private final List<Predicate<String>> rowFieldFilters = new ArrayList<>();

        private Builder() {
        }

        /**
         * Set table OID of the source table.
         *
         * @param tableOid OID of the table
         * @return Builder itself
         */
        public Builder tableOid(final String tableOid) {
            this.tableOid = tableOid;
            return this;
        }

        public Builder tableMibNode(final TableMibNode tableMibNode) {
            this.tableMibNode = tableMibNode;
            return this;
        }

        /**
         * Set which column index (zero-based) of the source table represents row id.
         * Id index matters for value matching system.
         *
         * @param idColumnIndex Index of id column
         * @return Builder itself
         */
        public Builder idColumnIndex(final int idColumnIndex) {
            this.idColumnIndex = idColumnIndex;
            return this;
        }

        /**
         * Set which column index (zero-based) of the source table represents label.
         * Name index matters for human readable labels.
         *
         * @param nameColumnIndex Index of name column
         * @return Builder itself
         */
        public Builder nameColumnIndex(final int nameColumnIndex) {
            this.nameColumnIndex = nameColumnIndex;
            return this;
        }

        /**
         * If set, do not add empty value option to table values.
         *
         * @param treatAsRequired True if should not add empty option
         * @return Builder itself
         */
        public Builder treatAsRequired(final boolean treatAsRequired) {
            this.treatAsRequired = treatAsRequired;
            return this;
        }

        public Builder rowFieldFilter(int fieldIndex, String regex) throws PatternSyntaxException {
            expandIfNeeded(rowFieldRegexes, fieldIndex);
            expandIfNeeded(rowFieldFilters, fieldIndex);

            // Compiled before either list is changed, so an invalid regex throws without storing a
            // value at that index; the lists may still have been padded with nulls.
            final Pattern pattern = Pattern.compile(regex);

            rowFieldRegexes.set(fieldIndex, regex);
            // Uses matches(), so the regex must cover the whole field value.
            rowFieldFilters.set(fieldIndex, s -> pattern.matcher(s).matches());

            return this;
        }

        private void expandIfNeeded(List<?> list, int fieldIndex) {
            if (list.size() <= fieldIndex) {
                // The padding count is computed from rowFieldFilters' size for both lists; both
                // are always grown together, so they stay the same length. Example: index 2 on
                // empty lists adds 3 nulls to each.
                list.addAll(Collections.nCopies(fieldIndex - this.rowFieldFilters.size() + 1, null));
            }
        }

        public ChoiceSource build() {
            return new ChoiceSource(this);
        }
    }
}
