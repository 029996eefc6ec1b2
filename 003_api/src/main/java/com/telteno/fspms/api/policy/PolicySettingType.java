package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Type that describe specific setting actual type.
 */
public enum PolicySettingType
{
    /**
     * Setting holds a boolean value.
     */
    BOOLEAN,
    /**
     * Setting holds a string value. This is used for cases when we don't have appropriate way to express setting in
     * another types.
     */
    STRING,
    /**
     * Setting holds a number that can be positive or negative.
     */
    NUMBER,
    /**
     * Setting holds a number that can be only positive number.
     */
    UNSIGNED_NUMBER,
    /**
     * Setting holds an ip-address or its range.
     */
    IP,
    /**
     * Setting holds a duration.
     */
    DURATION,
    /**
     * Setting has finite set of valid values that described by its choices.
     */
    CHOICE,
    /**
     * Setting holds a string that has a multiline representation and is not converted to CHOICE.
     */
    MULTILINE;


    PolicySettingType()
    {
    }


    /**
     * While working PMS interprets policy "choices" differently
     * than it was intended in PollyTray Policy.
     * <p>
     * In PollyTray Policy when policy has type String we have
     * set of acceptable values that can be a string or numbers that represent enum values.
     * That all means that for all MibLeaves that are String, Integer, Long, Address there is a
     * set of choice items.
     * <p>
     * In PMS we have another separation. For int, string, address there is a structure for storing constraints
     * <p>
     * So there are two main resolving case on a MibLeaf level and PolicyChoice\PolicyRange level.
     * <p><p>
     * In MibLeaf case if type not Long, Integer, or Address we check whether is multi-line string. If not we ignore
     * type int favor for choice restriction attached to it.
     * <p><p>
     * In PolicyChoice\PolicyRange case if we have policyChoice we check is it boolean else it generic. In case
     * of PolicyRange we check its boundaries are negative or not.
     */
    public static PolicySettingType resolveSettingType(final MIBLeaf mibLeaf,
                                                       final ChoiceSource choiceSource,
                                                       final List<PolicyChoice> policyChoices,
                                                       final PolicyRange policyRange)
    {
        final PolicySettingType type;
        // A dynamic choice source yields CHOICE before the leaf type or any restriction is looked
        // at, so mibLeaf may only be read past this branch.
        if (choiceSource.isDynamic()) {
            type = CHOICE;
        } else {
            final int mibLeafType = mibLeaf.getType();
            final String oid = mibLeaf.getOid();
            // A non-null choice list wins over the leaf type: even an empty list gives CHOICE,
            // never STRING or NUMBER.
            if (policyChoices != null) {
                if (isBooleanChoice(mibLeafType, policyChoices, oid)) {
                    type = BOOLEAN;
                } else {
                    type = CHOICE;
                }
            } else {
                switch (mibLeafType) {
                    case 0:
                        // Without a range the signed NUMBER is kept; only a range whose begin is
                        // zero or more narrows it to UNSIGNED_NUMBER.
                        if (policyRange != null && isNotNegativeRange(policyRange)) {
                            type = UNSIGNED_NUMBER;
                        } else {
                            type = NUMBER;
                        }
                        break;
                    case 2:
                        type = IP;
                        break;
                    case 3:
                    case 4:
                        type = UNSIGNED_NUMBER;
                        break;
                    case 5:
                        type = DURATION;
                        break;
                    // Every leaf type not listed above falls to the string types, so an unknown
                    // type code becomes STRING or MULTILINE rather than failing.
                    default:
                        if (mibLeaf.hasMultilineRepresentation()) {
                            type = MULTILINE;
                        } else {
                            type = STRING;
                        }
                        break;
                }
            }
        }
        return type;
    }


    private static boolean isBooleanChoice(final int mibLeafType, final List<PolicyChoice> policyChoices,
                                           final String oid)
    {
        // The oid check runs first, so a leaf that TruePolicyChoice claims stays CHOICE even with
        // exactly the values "0" and "1". A list of "1" and "1" also passes, because duplicates
        // are not rejected.
        return !TruePolicyChoice.isTrueChoice(oid) &&
                mibLeafType == 0 &&
                policyChoices.size() == 2 &&
                policyChoices.stream()
                        .map(PolicyChoice::getValue)
                        .allMatch(o -> "0".equals(o) || "1".equals(o));
    }


    private static boolean isNotNegativeRange(final PolicyRange policyRange)
    {
        // Only the lower bound decides signedness; a range such as 0..-5 still counts as not
        // negative.
        return policyRange.getBegin() >= 0;
    }


    /**
     * Delegates with the leaf's type, oid and multiline flag, so both entry points classify a leaf
     * the same way.
     */
    public static PolicySettingType resolveSettingType(MIBLeaf mibLeaf, PolicyRestriction policyRestriction)
    {
        return resolveSettingType(policyRestriction, mibLeaf.getType(), mibLeaf.getOid(),
                mibLeaf.hasMultilineRepresentation());
    }


    @SuppressWarnings("Duplicates")
    @NotNull
    public static PolicySettingType resolveSettingType(final PolicyRestriction policyRestriction, final int mibLeafType,
                                                       final String oid, final boolean mibLeafHasMultilineRepresentation)
    {
        // Every branch below assigns type, so the null start value never reaches the return and
        // the NotNull contract holds.
        PolicySettingType type = null;
        // Unlike the list-based overload, there is no dynamic-source check, and a null restriction
        // falls through to the switch on the leaf type.
        if (policyRestriction instanceof NortaZo.TelteNo.policy.impl.PolicyChoice) {
            if (isBooleanChoice(mibLeafType, (NortaZo.TelteNo.policy.impl.PolicyChoice) policyRestriction, oid)) {
                type = BOOLEAN;
            } else {
                type = CHOICE;
            }
        } else {
            switch (mibLeafType) {
                case 0:
                    if (policyRestriction instanceof NortaZo.TelteNo.policy.impl.PolicyRange
                            && isNotNegativeRange((NortaZo.TelteNo.policy.impl.PolicyRange) policyRestriction)) {
                        type = UNSIGNED_NUMBER;
                    } else {
                        type = NUMBER;
                    }
                    break;
                case 2:
                    type = IP;
                    break;
                case 5:
                    type = DURATION;
                    break;
                case 3:
                case 4:
                    type = UNSIGNED_NUMBER;
                    break;
                default:
                    if (mibLeafHasMultilineRepresentation) {
                        type = MULTILINE;
                    } else {
                        type = STRING;
                    }
                    break;
            }
        }
        return type;
    }


    private static boolean isBooleanChoice(final int mibLeafType,
                                           final NortaZo.TelteNo.policy.impl.PolicyChoice policyChoice,
                                           final String oid)
    {
        // Size 2 together with both "0" and "1" being acceptable means the choice is exactly that
        // pair.
        return !TruePolicyChoice.isTrueChoice(oid)
                && mibLeafType == 0
                && policyChoice.size() == 2
                && policyChoice.isAcceptable("0")
                && policyChoice.isAcceptable("1");
    }


    private static boolean isNotNegativeRange(final NortaZo.TelteNo.policy.impl.PolicyRange policyRange)
    {
        // The long lower bound is used, so the zero test is done on long values without int
        // narrowing.
        return policyRange.getLongLower() >= 0;
    }
}
