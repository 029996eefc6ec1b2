/*
 * Resolves each policy value for one domain by asking the DomainPolicies given at construction and
 * falling back to the MIB when the domain path sets nothing for that OID. Tables are built by a
 * TableInheritanceAlgorithm chosen per table OID: the firewall-rules one for OIDs accepted by
 * PolicyUtils.isFwRulesTable, the default one for all others. A leaf carrying
 * "User.tableRowChooser." properties gets its choices from the rows of the effective table it
 * names, optionally filtered by per-column regular expressions.
 */
package com.telteno.fspm.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.mib.MIBTableEntry;
import NortaZo.TelteNo.policy.impl.PolicyChoice;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpVar;

import com.telteno.fspms.api.mib.MibsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The policies in effect for a domain: the values set on the domain path, or else the MIB
 * defaults.
 */
public final class EffectivePolicies {

    /**
     * Only property keys starting with this prefix are collected by getTableRowChooserProperties.
     */
    private static final String TABLE_ROW_CHOOSER = "User.tableRowChooser.";
    private static final String TABLE_OID = TABLE_ROW_CHOOSER + "tableOid";
    private static final String ID_COLUMN_ID = TABLE_ROW_CHOOSER + "idColumnId";
    private static final String NAME_COLUMN_ID = TABLE_ROW_CHOOSER + "nameColumnId";
    private static final String MANDATORY_REQUIRED = TABLE_ROW_CHOOSER + "mandatoryRequired";
    /**
     * Matches whole keys such as "User.tableRowChooser.rowFilter.fieldRegex.3"; group 1 is the
     * column id, here 3, whose value must match the property's regex. Pattern.quote keeps the dots
     * of the prefix literal.
     */
    private static final Pattern FIELD_REGEX_PROPERTY =
            Pattern.compile(Pattern.quote(TABLE_ROW_CHOOSER + "rowFilter.fieldRegex.") + "(\\d+)");

    private final DomainPolicies domainPolicies;

    public EffectivePolicies(DomainPolicies domainPolicies) {
        this.domainPolicies = domainPolicies;
    }

    public String getLeafSetting(MIBLeaf leafMibNode) {
        String value = domainPolicies.getLeafSetting(leafMibNode.getOid());
        // Only null falls back to the MIB default; an empty string set on the path counts as a
        // value.
        return value != null ? value : leafMibNode.getDefaultValue();
    }

    public boolean isFinal(MIBNode mibNode) {
        Boolean value = domainPolicies.getFinal(mibNode.getOid());
        // Null means no final flag on the path, so the MIB node decides.
        return value != null ? value : MibsBuilder.isLockedOnClientByDefault(mibNode);
    }

    /**
     * A leaf whose choices are the rows of a table gets them from the effective table; other
     * leaves have their MIB restriction.
     */
    public PolicyRestriction getRestriction(MIBLeaf leafMibNode, int mibVersion) {
        Map<String, String> properties = getTableRowChooserProperties(leafMibNode);
        if (properties != null) {
            // The table OID is resolved in the leaf's own MIB at this version; a missing or
            // non-table node falls through to the leaf's plain restriction.
            MIBNode tableNode = leafMibNode.getMib().getNode(properties.get(TABLE_OID), mibVersion);
            if (tableNode instanceof MIBTable) {
                MIBTable table = (MIBTable) tableNode;
                return getRestriction(leafMibNode, table.getEntry(mibVersion), mibVersion,
                        getTable(table, mibVersion), properties);
            }
        }
        return leafMibNode.getRestriction();
    }

    public PolicyTable getTable(MIBTable tableMibNode, int mibVersion) {
        String oid = tableMibNode.getOid();
        TableInheritanceAlgorithm algorithm = PolicyUtils.isFwRulesTable(oid)
                ? FwRulesTableInheritanceAlgorithm.INSTANCE : DefaultTableInheritanceAlgorithm.INSTANCE;
        // Both all rows of the path and only the domain's own rows are passed; the latter is null
        // when the domain sets none.
        return algorithm.createPolicyTable(tableMibNode, mibVersion, domainPolicies.isRootDomain(),
                domainPolicies.getTableRows(oid), domainPolicies.getDomainTableRows(oid));
    }

    /**
     * The "User.tableRowChooser." properties of a leaf, or null when it does not name both a
     * table and an id column.
     */
    public static Map<String, String> getTableRowChooserProperties(MIBLeaf leafMibNode) {
        Map<String, String> properties = new HashMap<>();
        for (String name : leafMibNode.getPropertyNames()) {
            if (name.startsWith(TABLE_ROW_CHOOSER)) {
                // String.valueOf turns a null property into the text "null", so the key still
                // counts as present.
                properties.put(name, String.valueOf(leafMibNode.getProperty(name)));
            }
        }
        // Name column, mandatory flag and filters are optional; only these two keys make a leaf a
        // row chooser.
        return properties.containsKey(TABLE_OID) && properties.containsKey(ID_COLUMN_ID) ? properties : null;
    }

    /**
     * A choice of the id column values of the table rows (labelled with the name column), of the
     * rows passing the field filters; an empty choice comes first unless a value is required.
     */
    public static PolicyRestriction getRestriction(MIBLeaf leafMibNode, MIBTableEntry tableEntry, int mibVersion,
                                                   PolicyTable table, Map<String, String> tableRowChooserProperties) {
        // A missing, non-numeric or unknown id column gives -1, and the leaf keeps its MIB
        // restriction.
        int idIndex = getColumnIndex(tableEntry, tableRowChooserProperties.get(ID_COLUMN_ID), mibVersion);
        if (idIndex < 0) {
            return leafMibNode.getRestriction();
        }
        int nameIndex = getColumnIndex(tableEntry, tableRowChooserProperties.get(NAME_COLUMN_ID), mibVersion);
        // Without a usable name column the id value doubles as the label.
        if (nameIndex < 0) {
            nameIndex = idIndex;
        }
        Map<Integer, Pattern> fieldFilters = new HashMap<>();
        for (Map.Entry<String, String> property : tableRowChooserProperties.entrySet()) {
            Matcher matcher = FIELD_REGEX_PROPERTY.matcher(property.getKey());
            try {
                if (matcher.matches()) {
                    int fieldIndex = getColumnIndex(tableEntry, matcher.group(1), mibVersion);
                    if (fieldIndex >= 0) {
                        // A filter on a column the entry does not have is dropped; one whose regex
                        // does not compile is skipped below, and the other filters still apply.
                        fieldFilters.put(fieldIndex, Pattern.compile(property.getValue()));
                    }
                }
            } catch (PatternSyntaxException e) {
                // a broken filter filters nothing
            }
        }
        List<SnmpVar> choices = new ArrayList<>();
        // Parsing ignores case and treats anything but "true", including a missing property, as
        // false.
        boolean required = Boolean.parseBoolean(tableRowChooserProperties.get(MANDATORY_REQUIRED))
                || com.telteno.fspms.api.policy.PolicyUtils.isRequired(leafMibNode);
        if (!required) {
            // The empty choice has value "" and label " ".
            choices.add(SnmpVar.createSnmpVar(leafMibNode, "", null, " "));
        }
        for (PolicyTableRow row : table.getRows()) {
            List<String> values = row.getValues();
            if (matches(values, fieldFilters)) {
                String id = values.get(idIndex);
                String name = values.get(nameIndex);
                boolean noName = name == null || name.isEmpty();
                boolean blankId = id == null || id.trim().isEmpty();
                // A row with a name uses it as label; with no name but a non-blank id the label is
                // null; with both blank it is " ". E.g. id "10", name "" gives a null label.
                choices.add(SnmpVar.createSnmpVar(leafMibNode, id, null, noName ? (blankId ? " " : null) : name));
            }
        }
        // Choices keep the order of table.getRows(), after the optional empty choice.
        return new PolicyChoice(choices.toArray(new SnmpVar[0]), false);
    }

    private static boolean matches(List<String> values, Map<Integer, Pattern> fieldFilters) {
        for (Map.Entry<Integer, Pattern> filter : fieldFilters.entrySet()) {
            int index = filter.getKey();
            // A filter column past the row's length is not checked, and a null value is matched as
            // "null". The whole value must match: regex "1.*" passes "12" but not "212".
            if (index < values.size() && !filter.getValue().matcher(String.valueOf(values.get(index))).matches()) {
                return false;
            }
        }
        return true;
    }

    private static int getColumnIndex(MIBTableEntry tableEntry, String columnId, int mibVersion) {
        try {
            // The id is trimmed, so " 4 " reads as 4; the result is used as a position in the row
            // values.
            return columnId == null ? -1 : tableEntry.indexOf(Integer.parseInt(columnId.trim()), mibVersion);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
