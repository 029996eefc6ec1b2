/*
 * Checks policy setting values against a MIB leaf, a schema setting type or a setting node, plus
 * any choice or range restriction, and returns a PolicyValidationResult instead of throwing. It
 * also turns stored values into display text, choosing a branch by leaf kind (masked, date-time,
 * date, file size) and otherwise passing the value through the effective or leaf restriction. A
 * value missing from the current choice set is looked up in the latest MIB version and then in
 * SchemaChoices. The value-editor helpers append such a value as an extra choice so it can still
 * be shown. Every member is static, and the only shared state is the two formatters.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.mib.MIBTableEntry;
import NortaZo.TelteNo.policy.impl.PolicyChoice;
import NortaZo.TelteNo.policy.impl.PolicyRange;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpVar;

import com.telteno.common.io.FileSizeUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.server.ServerAddressUtils;
import com.telteno.common.server.ServerInterface;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.mib.SettingMibNode;
import com.telteno.fspms.api.settings.schema.SettingTypeFactory;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class PolicyUtils {
    /**
     * Accepts every string; it never reads its input, so null passes too.
     */
    public static final Predicate<String> ANY_STRING = value -> true;
    /**
     * This formatter carries no zone, so it is given a LocalDateTime that has already been
     * shifted, as getDateTimeVisualRepresentation does with the system default zone.
     */
    public static final DateTimeFormatter dateTimeValueFormat =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);
    /**
     * The UTC override keeps a date-only value from moving to another day in the server's zone.
     */
    public static final DateTimeFormatter dateValueFormat =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneOffset.UTC);

    /**
     * Checks run in a fixed order and the first failure is returned: the restriction must fit the
     * leaf type; a blank value must not be required; a non-null value must parse to a valid
     * SnmpVar; the value must meet the restriction and, for choice or range restrictions, the
     * default's restriction; finally two OID-specific rules apply when the setting is locked on
     * the client.
     */
    public static PolicyValidationResult validateValueAndRestrictions(final MIBLeaf leafMibNode, String value,
            PolicyRestriction restriction, boolean lockedOnClient) {
        final int type = leafMibNode.getType();
        // A restriction that does not fit the leaf's SNMP type is rejected before the value is
        // looked at.
        if (restriction != null && !(restriction.isCorrect(type)))
            return PolicyValidationResult.INVALID_RESTRICTION;

        SnmpVar defaultValue = leafMibNode.getDefVal();
        // This is null both when the leaf has no default and when the default carries no
        // restriction.
        PolicyRestriction defaultRestriction = (defaultValue == null ? null : defaultValue.getPolicyRestriction());

        if (StringUtils.isBlank(value)) {
            // isRequired also checks visibility, so a required leaf that is hidden may still be
            // left blank.
            if (PolicyUtils.isRequired(leafMibNode))
                return PolicyValidationResult.VALUE_REQUIRED_NOT_DEFINED;

            // With no value given, the new restriction combined with the default's restriction
            // must still fit the leaf type.
            PolicyRestriction intersection = PolicyRestriction.getIntersection(restriction, defaultRestriction);
            if (intersection != null && !(intersection.isCorrect(type)))
                return PolicyValidationResult.INVALID_RESTRICTION;
        }

        //Try to create SnmpVar from given value
        if (value != null) {
            // A blank but non-null value is also parsed here, so an empty string must be valid for
            // the leaf type to pass.
            SnmpVar newValue = SnmpVar.createSnmpVar(leafMibNode, value, restriction);
            if (!newValue.isValid())
                return PolicyValidationResult.INVALID_VALUE;
        }

        // Choice and range restrictions are compared with the default's restriction; every other
        // kind, and null, goes to the else branch.
        if ((restriction instanceof PolicyChoice) || (restriction instanceof PolicyRange)) {
            /* A choice or range restriction must be of the same class as the default
               value's restriction (if it has a specific one), and the value must
               satisfy both restrictions. */
            if (defaultValue != null) {
                // The default imposes no specific restriction subclass, so only the new
                // restriction is checked.
                if (defaultRestriction == null || defaultRestriction.getClass() == PolicyRestriction.class) {
                    final PolicyValidationResult resultAgainstNewRestriction = checkRestriction(value, restriction);
                    if (resultAgainstNewRestriction != PolicyValidationResult.VALID_VALUE)
                        return resultAgainstNewRestriction;
                } else if (defaultRestriction.getClass() != restriction.getClass())
                    return PolicyValidationResult.INVALID_RESTRICTION;
                else {
                    // The classes match, so the value must be accepted by both the new restriction
                    // and the default's restriction; the new one is checked first, and its failure
                    // is the one reported.
                    final PolicyValidationResult resultAgainstNewRestriction = checkRestriction(value, restriction);
                    if (resultAgainstNewRestriction != PolicyValidationResult.VALID_VALUE)
                        return resultAgainstNewRestriction;

                    final PolicyValidationResult resultAgainstDefaultRestriction = checkRestriction(value, defaultRestriction);
                    if (resultAgainstDefaultRestriction != PolicyValidationResult.VALID_VALUE)
                        return resultAgainstDefaultRestriction;
                }
            } else {
                // Without a default value there is nothing to compare against, so only the new
                // restriction counts.
                final PolicyValidationResult resultAgainstNewRestriction = checkRestriction(value, restriction);
                if (resultAgainstNewRestriction != PolicyValidationResult.VALID_VALUE)
                    return resultAgainstNewRestriction;
            }
        }
        else {
            // checkRestriction returns VALID_VALUE when the restriction is null, so a missing
            // restriction passes here.
            final PolicyValidationResult result = checkRestriction(value, restriction);
            if (result != PolicyValidationResult.VALID_VALUE)
                return result;
        }

        // For this OID, when locked on the client, the value must also pass
        // ServerAddressUtils.isPmsAddressValid for the host interface.
        if (leafMibNode.getOid().equals("1.3.6.1.4.1.2213.11.1.14.4.2.1") && lockedOnClient) {
            if (!ServerAddressUtils.isPmsAddressValid(value, ServerInterface.HOST_INTERFACE, true))
                return PolicyValidationResult.INVALID_VALUE;
        }

        if (leafMibNode.getOid().equals("1.3.6.1.4.1.2213.11.1.14.2")) {
            // When locked on the client, this OID accepts only the exact string "2"; a null value
            // also fails, because "2".equals(null) is false.
            if (lockedOnClient && !"2".equals(value))
                return PolicyValidationResult.INVALID_VALUE;
        }

        return PolicyValidationResult.VALID_VALUE;
    }

    /**
     * Schema-type variant: it has no default-value logic, and it checks restriction acceptance
     * before parsing, so VALUE_OUT_OF_RESTRICTION takes precedence over INVALID_VALUE.
     */
    public static PolicyValidationResult validateValueAndRestrictions(SettingTypeFactory.SettingType type, String value,
            PolicyRestriction restriction) {
        if (restriction != null && !(restriction.isCorrect(type.getSnmpType()))) {
            return PolicyValidationResult.INVALID_RESTRICTION;
        }

        if (StringUtils.isBlank(value) && type.isRequired()) {
            return PolicyValidationResult.VALUE_REQUIRED_NOT_DEFINED;
        }

        if (value != null) {
            // The restriction is tested on the raw string, before any SnmpVar is built from it.
            if (restriction != null && !(restriction.isAcceptable(value))) {
                return PolicyValidationResult.VALUE_OUT_OF_RESTRICTION;
            }
            // Try to create SnmpVar from given value
            SnmpVar newValue = SnmpVar.createSnmpVar(type.getSnmpType(), value, restriction);
            if (!newValue.isValid()) {
                return PolicyValidationResult.INVALID_VALUE;
            }
        }

        return PolicyValidationResult.VALID_VALUE;
    }

    /**
     * Variant for SettingMibNode with API-level choices and range. The order is: required check,
     * file-type validity, choice membership, range bounds, then the same two OID rules as the leaf
     * variant.
     */
    public static PolicyValidationResult validateValueAndRestrictions(SettingMibNode node, String value,
            List<com.telteno.fspms.api.policy.PolicyChoice> choices, com.telteno.fspms.api.policy.PolicyRange range,
            boolean lockedOnClient) {
        if (StringUtils.isBlank(value) && node.isRequired()) {
            return PolicyValidationResult.VALUE_REQUIRED_NOT_DEFINED;
        }

        // A null value also reaches this check when the node is not required.
        if (!node.getPolicyFileType().isValidValue(value)) {
            return PolicyValidationResult.INVALID_VALUE;
        }

        if (choices != null) {
            // A non-null but empty choice list means no value could match, so it is treated as a
            // bad restriction rather than as no restriction.
            if (choices.isEmpty()) {
                return PolicyValidationResult.INVALID_RESTRICTION;
            }

            boolean found = false;
            for (com.telteno.fspms.api.policy.PolicyChoice choice : choices) {
                // Membership is an exact, case-sensitive string match against each choice value.
                if (choice.getValue().equals(value)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return PolicyValidationResult.VALUE_OUT_OF_RESTRICTION;
            }
        }

        if (range != null) {
            // A blank value skips the range check. The bounds are inclusive: with begin 1 and end
            // 10, "10" passes and "11" is out of restriction.
            if (!StringUtils.isBlank(value)) {
                long longValue = Long.parseLong(value);
                if (longValue < range.getBegin() || longValue > range.getEnd()) {
                    return PolicyValidationResult.VALUE_OUT_OF_RESTRICTION;
                }
            }
        }

        final String oid = node.getOid();
        if (oid.equals("1.3.6.1.4.1.2213.11.1.14.4.2.1") && lockedOnClient && !ServerAddressUtils.isPmsAddressValid(value, ServerInterface.HOST_INTERFACE, true)) {
            return PolicyValidationResult.INVALID_VALUE;
        }

        if (oid.equals("1.3.6.1.4.1.2213.11.1.14.2")) {
            if (lockedOnClient && !"2".equals(value)) {
                return PolicyValidationResult.INVALID_VALUE;
            }
        }

        return PolicyValidationResult.VALID_VALUE;
    }

    /**
     * A leaf counts as required only if it is flagged required and shown. A column in a table
     * entry needs its table, the entry's parent cast to MIBTable, to be showing and the leaf to be
     * visible. Any other leaf uses its own isShowing.
     */
    public static boolean isRequired(final MIBLeaf node) {
        if (node.isRequired()) {
            if (node.getParent() instanceof MIBTableEntry) {
                MIBTable parentTable = (MIBTable) node.getParent().getParent();
                return parentTable.isShowing() && node.isVisible();
            }
            return node.isShowing();
        }
        return false;
    }

    private static PolicyValidationResult checkRestriction(String value, PolicyRestriction restriction) {
        // A null value or null restriction counts as valid, which lets callers call this without
        // checking first.
        if (value == null || restriction == null || restriction.isAcceptable(value)) return PolicyValidationResult.VALID_VALUE;
        else return PolicyValidationResult.VALUE_OUT_OF_RESTRICTION;
    }

    /**
     * These two table OIDs match the ones TableInheritance maps to its own non-default
     * inheritances.
     */
    public static boolean isFwRulesTable(String tableOid) {
        return "1.3.6.1.4.1.2213.25.1.10".equals(tableOid) ||
                "1.3.6.1.4.1.2213.45.1.60.20".equals(tableOid);
    }

    /**
     * Looks up the effective restriction for the leaf at the given MIB version, then formats with
     * it.
     */
    public static String getValueVisualRepresentation(MIBLeaf leafMibNode, String value,
            MibEffectivePoliciesWrapper policies, int mibVersion) {
        PolicyRestriction policyRestriction = policies.getRestriction(leafMibNode, mibVersion);
        return getValueVisualRepresentation(leafMibNode, value, policyRestriction);
    }

    public static String getValueVisualRepresentation(MIBLeaf leafMibNode, String value,
            PolicyRestriction policyRestriction) {

        // Blank values display as empty text; the special leaf kinds are handled before any
        // restriction is consulted.
        if (StringUtils.isBlank(value)) {
            return "";
        } else if("1.3.6.1.4.1.2213.11.1.13.12".equals(leafMibNode.getOid())) {
            return getPasswordRepresentation(value);
        } else if (leafMibNode.isDateTime()) {
            return getDateTimeVisualRepresentation(value, dateTimeValueFormat, ZoneId.systemDefault());
        } else if (leafMibNode.isDate()) {
            return getDateTimeVisualRepresentation(value, dateValueFormat, ZoneOffset.UTC);
        } else if (leafMibNode.isFileSize()) {
            // The value is read as a byte count; for example, "1024" is formatted by
            // FileSizeUtils.byteCountToDisplaySize.
            return FileSizeUtils.byteCountToDisplaySize(Long.parseLong(value));
        }

        // With no effective restriction, the leaf's own restriction is used.
        if (policyRestriction == null) {
            policyRestriction = leafMibNode.getRestriction();
        }

        if (policyRestriction instanceof PolicyChoice) {
            PolicyChoice policyChoice = (PolicyChoice) policyRestriction;
            // A value found in the current choice map uses that choice item; otherwise
            // getChoiceValue looks it up in the latest MIB version or builds an item through the
            // schema mapper.
            final SnmpVar choiceValue =
                    checkChoiceValueExists(value, policyChoice)?
                            policyChoice.getValueToChoiceItemMap().get(value) :
                            getChoiceValue(leafMibNode, value);
            if (choiceValue != null) {
                value = choiceValue.toString();
            }
        }else {
            // Values without a choice restriction are run through the leaf's own visual form and
            // reparsed with the restriction, so the output is the SnmpVar's text.
            value = SnmpVar.createSnmpVar(leafMibNode, leafMibNode.getValueVisualRepresentation(value), policyRestriction).toString();
        }

        // Leaves with a multi-line form are collapsed to one line, for example for table cells.
        if (!StringUtils.isBlank(value) && leafMibNode.hasMultilineRepresentation()) {
            value = StringUtils.convertToSingleLine(value);
        }

        return value;
    }

    /**
     * Any non-blank value becomes the same eight asterisks, so the length of the secret is not
     * shown.
     */
    public static String getPasswordRepresentation(String value) {
        return StringUtils.isNotBlank(value) ?
                "********" :
                "";
    }

    /**
     * Reads the value as epoch seconds in the given zone. For example, "86400" with UTC gives the
     * second day of 1970 in the formatter's style. "0" and unparsable text give an empty string,
     * and value must not be null.
     */
    public static String getDateTimeVisualRepresentation(final String value,
            final DateTimeFormatter formatter, final ZoneId zone) {
        if (!value.equals("0")) {
            try {
                final Instant instant = Instant.ofEpochSecond(LongUtils.parseLong(value));
                final LocalDateTime dateTime = LocalDateTime.ofInstant(instant, zone);

                return formatter.format(dateTime);
            }
            catch (final FNumberFormatException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * When the current value is not among the choices, it is added to a copy of the choice
     * restriction so the editor can still show it.
     */
    public static SnmpVar createSnmpVarForValueEditor(MIBLeaf leafMibNode, String value, PolicyRestriction restriction) {
        if (restriction instanceof PolicyChoice) {
            restriction = addValueToChoiceIfNeeded(leafMibNode, value, (PolicyChoice) restriction);
        }
        return SnmpVar.createSnmpVar(leafMibNode, value, restriction);
    }

    public static SnmpVar createSnmpVarForValueEditor(int type, String oid, String value, PolicyRestriction restriction) {
        if (restriction instanceof PolicyChoice) {
            restriction = addValueToChoiceIfNeeded(type, oid, value, (PolicyChoice) restriction);
        }
        return SnmpVar.createSnmpVar(type, value, restriction);
    }

    /**
     * Returns the restriction unchanged if it already contains value. Otherwise it builds a new
     * PolicyChoice from a copy of the choices plus one item for value, and the passed restriction
     * is not changed.
     */
    public static PolicyChoice addValueToChoiceIfNeeded(
            int type, String oid, String value, PolicyChoice policyRestriction) {
        List<SnmpVar> choices = new ArrayList<>(policyRestriction.getValueToChoiceItemMap().values());
        Map<String, SnmpVar> valuesToChoiceMap = policyRestriction.getValueToChoiceItemMap();

        if (valuesToChoiceMap.containsKey(value)) {
            return policyRestriction;
        }

        // For these three profile OIDs, the added item shows the localized "deletedProfile" string
        // instead of the raw value.
        if (oid.equals("windows.application_control.active_profile") ||
            oid.equals("windows.firewall.current_profile_name") ||
            oid.equals("windows.firewall.current_profile_name_server"))
        {
            value = ResourceUtils.getResourceString("deletedProfile");
        }
        // A blank value passes " " as the last argument; any other value passes null.
        SnmpVar addChoice = SnmpVar.createSnmpVar(type, value, null, StringUtils.isBlank(value) ? " " : null);
        choices.add(addChoice);

        return new PolicyChoice(choices.toArray(new SnmpVar[0]), false);
    }

    private static boolean checkChoiceValueExists(String value, PolicyChoice policyRestriction) {
        Map<String, SnmpVar> valuesToChoicesMapInCurrentMibVersion =
                policyRestriction.getValueToChoiceItemMap();
        return valuesToChoicesMapInCurrentMibVersion.containsKey(value);
    }

    /**
     * Looks up the same OID in the latest MIB version first and uses its choice item for value. If
     * none is found, it builds an item from value, mapped through a SchemaChoices mapper when one
     * is registered for the OID.
     */
    private static SnmpVar getChoiceValue(MIBLeaf leafMibNode, String value) {
        MIBLeaf thisLeafInLatestMib = (MIBLeaf) leafMibNode.getMib()
                .getNode(leafMibNode.getOid(), leafMibNode.getMib().getLatestVersion());
        PolicyRestriction restriction = thisLeafInLatestMib.getRestriction();
        SnmpVar addChoice = null;
        // The latest leaf's restriction is read as a PolicyChoice.
        if (restriction != null) {
            Map<String, SnmpVar> valuesToChoicesMapInLatestMibVersion =
                    ((PolicyChoice) restriction).getValueToChoiceItemMap();
            if (valuesToChoicesMapInLatestMibVersion.containsKey(value)) {
                addChoice = valuesToChoicesMapInLatestMibVersion.get(value);
            }
        }
        if (addChoice == null) {
            final Function<String, String> choiceMapper = SchemaChoices.getChoiceMapper(leafMibNode.getOid());
            final String schemaBasedValue = choiceMapper != null ? choiceMapper.apply(value) : value;
            addChoice = SnmpVar.createSnmpVar(leafMibNode,
                    schemaBasedValue, null, StringUtils.isBlank(value) ? " " : null);
        }
        return addChoice;
    }

    /**
     * The leaf variant resolves the missing item through getChoiceValue, so a value known only to
     * the latest MIB version keeps its choice text.
     */
    private static PolicyChoice addValueToChoiceIfNeeded(
            MIBLeaf leafMibNode, String value, PolicyChoice policyRestriction) {
        if (checkChoiceValueExists(value, policyRestriction)) {
            return policyRestriction;
        }

        List<SnmpVar> choices = new ArrayList<>(policyRestriction.getValueToChoiceItemMap().values());
        choices.add(getChoiceValue(leafMibNode, value));

        return new PolicyChoice(choices.toArray(new SnmpVar[0]), false);
    }

    /**
     * Builds a row's display name from its index column values in index order, each formatted like
     * any cell and joined with ", ". For example, index values "1" and "abc" without choice
     * restrictions give "1, abc".
     */
    public static String createPolicyTableRowName(final PolicyTableRow policyTableRow,
            final MibEffectivePoliciesWrapper policies, final MIBTable tableMibNode, final int mibVersion) {
        final int[] indexColumns = tableMibNode.getIndexColumns(mibVersion);
        final List<String> indexValues = policyTableRow.getIndexValues(indexColumns);
        final StringBuilder rowNameBuilder = new StringBuilder();
        int i = 0;
        for(final String indexValue : indexValues) {
            if (rowNameBuilder.length() > 0) {
                rowNameBuilder.append(", ");
            }

            // i pairs the n-th index value with the n-th index column, so getIndexValues must
            // return values in indexColumns order.
            final MIBLeaf columnNode = tableMibNode.getColumnNode(indexColumns[i++], mibVersion);
            rowNameBuilder.append(getValueVisualRepresentation(columnNode, indexValue, policies, mibVersion));
        }

        return rowNameBuilder.toString();
    }

    /**
     * Any string that LongUtils can parse as a long counts as a signed integer.
     */
    public static boolean isValidSignedInteger(final String value) {
        return LongUtils.isParsable(value);
    }

    /**
     * Accepts values that parse to a long of zero or more: "0" gives true, while "-1" and
     * non-numeric text give false.
     */
    public static boolean isValidUnsignedInteger(final String value) {
        try {
            return LongUtils.parseLong(value) >= 0;
        }
        catch (final FNumberFormatException e) {
            return false;
        }
    }
}
