/*
 * Checks effective policy values in two passes: first the MIB tree through the visitor callbacks,
 * then the Cosmos schema returned by the supplier. The callbacks share mutable state. visitProduct
 * stores the version used by later setting and table checks, and entering or leaving the
 * admin-policies subtree switches checkValidationResult, so by default only settings and tables
 * inside that subtree are checked. Every Cosmos setting is checked with no such filter. A failed
 * check surfaces as the validators' exception.
 */
package com.telteno.fspms.service.policy;

import com.telteno.fspms.api.mib.Mib;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.mib.MibsVisitor;
import com.telteno.fspms.api.mib.SettingMibNode;
import com.telteno.fspms.api.mib.SubtreeMibNode;
import com.telteno.fspms.api.mib.TableMibNode;
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper;
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.oneclient.service.CosmosSchema;

import java.util.Map;
import java.util.function.Supplier;

public class PolicyTreeValidator implements MibsVisitor, CosmosSchemaVisitor {
    protected MibEffectivePoliciesWrapper mibPolicies;
    private int mibVersion;
    /**
     * By default checks are off until the admin-policies subtree is entered.
     */
    private boolean validateOnlyAdminPolicies = true;
    private boolean checkValidationResult = false;
    private CosmosEffectivePoliciesWrapper cosmosPolicies;

    private final CosmosSettingValidator cosmosSettingValidator = new CosmosSettingValidator();
    private final MibSettingValidator mibSettingValidator = new MibSettingValidator();

    public void validate(final Mibs mibs, final Map<String, Integer> productOidToProductVersionMap,
                         final MibEffectivePoliciesWrapper mibPolicies, Supplier<CosmosSchema> schemaSupplier,
                         CosmosEffectivePoliciesWrapper cosmosPolicies) throws PolicyValidationException {
        this.mibPolicies = mibPolicies;
        this.cosmosPolicies = cosmosPolicies;
        // Each product's version is looked up in the map while visiting. The Cosmos schema is
        // fetched only after the MIB pass returns, so it is never fetched if a MIB check throws.
        mibs.accept(this, productOidToProductVersionMap::get);
        schemaSupplier.get().traverse(this);
    }

    @Override
    public void visitProduct(final Mib product, final int mibVersion) {
        // Later checks use this version until the next product is visited.
        this.mibVersion = mibVersion;
    }

    @Override
    public void enterAdminPolicies(final SubtreeMibNode adminPolicies) {
        if (validateOnlyAdminPolicies) {
            checkValidationResult = true;
        }
    }

    @Override
    public void leaveAdminPolicies(final SubtreeMibNode adminPolicies) {
        if (validateOnlyAdminPolicies) {
            checkValidationResult = false;
        }
    }

    @Override
    public void visitSetting(final SettingMibNode setting) throws PolicyValidationException {
        if (checkValidationResult) {
            mibSettingValidator.validateSetting(setting, mibPolicies, mibVersion);
        }
    }

    @Override
    public void enterTable(final TableMibNode table) {
        if (checkValidationResult) {
            mibSettingValidator.validateTable(table, mibPolicies, mibVersion);
        }
    }

    /**
     * Must be set before validate. Passing false turns checking on for the whole MIB tree, and
     * true restores the default of checking only inside admin policies.
     */
    public void setValidateOnlyAdminPolicies(final boolean validateOnlyAdminPolicies) {
        this.validateOnlyAdminPolicies = validateOnlyAdminPolicies;
        this.checkValidationResult = !validateOnlyAdminPolicies;
    }

    @Override
    public void visitCosmosSetting(final String settingOid) throws PolicyValidationException {
        cosmosSettingValidator.validate(settingOid, cosmosPolicies);
    }

}
